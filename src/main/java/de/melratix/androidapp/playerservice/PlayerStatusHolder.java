/*
 * Holds the current playback status, starting at Stopped, and posts every change on the bus as a
 * PlayerStateChangedEvent. Each event carries the old status, the new status and the playlist's
 * current track.
 */
package de.melratix.androidapp.playerservice;

import com.squareup.otto.Produce;

import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;

import events.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class PlayerStatusHolder
{
    private PlayerStatus playerStatus = PlayerStatus.Stopped;

    private Bus bus;
    private PlayerStateChangedEvent playerStateChangedEvent;
    private CurrentPlaylist currentPlaylist;

    @Inject
    public PlayerStatusHolder(Bus bus, CurrentPlaylist currentPlaylist)
    {
        this.bus = bus;
        this.currentPlaylist = currentPlaylist;
        bus.register(this);
    }

    public PlayerStatus getStatus()
    {
        return playerStatus;
    }

    public void setPlaying()
    {
        setStatus(PlayerStatus.Playing);
    }

    public void setPaused()
    {
        setStatus(PlayerStatus.Paused);
    }

    public void setStopped()
    {
        setStatus(PlayerStatus.Stopped);
    }

    /**
     * Posts even when the new status equals the old one, so calling setPlaying twice yields two
     * events.
     */
    private void setStatus(PlayerStatus newStatus)
    {
        PlayerStatus oldStatus = playerStatus;
        playerStatus = newStatus;

        notifyPlayerStateChanged(oldStatus);
    }

    private void notifyPlayerStateChanged(PlayerStatus oldPlayerStatus)
    {
        playerStateChangedEvent = new PlayerStateChangedEvent(oldPlayerStatus, playerStatus, currentPlaylist.getCurrentTrack());
        bus.post(playerStateChangedEvent);
    }

    /**
     * Otto calls this when a subscriber registers, replaying the last event; the result is null
     * until the first status change.
     */
    @Produce
    public PlayerStateChangedEvent producePlayerStateChanged()
    {
        return playerStateChangedEvent;
    }

    public boolean isPlaying() { return playerStatus == PlayerStatus.Playing; }
    public boolean isStopped() { return playerStatus == PlayerStatus.Stopped; }
    /**
     * True for both Playing and Paused.
     */
    public boolean canStop() { return playerStatus != PlayerStatus.Stopped; }
    public boolean isPaused() { return playerStatus == PlayerStatus.Paused; }
}

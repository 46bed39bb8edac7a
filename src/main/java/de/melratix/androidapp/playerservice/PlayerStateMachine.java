/*
 * Turns player commands into numbered messages that RootState, the machine's only state, hands to
 * the injected MediaPlayerController. The constructor wires media player callbacks: completions
 * and errors go through the message queue, while finished seeks and start of play call the
 * controller directly. Logout and notification bus events become pause messages. The radio on/off
 * flags are stored on the controller and exposed here, while the public radio track lists are
 * trimmed here as tracks finish.
 */
package de.melratix.androidapp.playerservice;

import android.os.Message;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.RadioArtistEvent;
import de.melratix.androidapp.playerservice.events.PlayerErrorEvent;
import de.melratix.androidapp.util.statemachine.State;
import de.melratix.androidapp.util.statemachine.StateMachine;

import domain.models.Artist;
import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;
import events.ShowNotification;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayerStateMachine extends StateMachine
{
    @Inject
    MediaPlayerController mediaPlayerController;
    public Track currentTrack;
    private Artist artistRadio;
    /**
     * Holds the remaining artist radio tracks; its first entry is dropped each time playback
     * completes while artist radio is on.
     */
    public ImmutableList<Track> entireArtistRadioTrackList;
    public ImmutableList<String> radioGenreSelection;
    /**
     * Same as the artist list, but trimmed when genre radio is on.
     */
    public ImmutableList<Track> entireGenreRadioTrackList;
    public boolean genreRunSecond;
    public String artistRadioArtistName;
    private final Bus bus;

    @Inject
    private PlayerStateMachine(final MelratixMediaPlayer melratixMediaPlayer, Bus bus)
    {
        super(PlayerStateMachine.class.getName());

        this.bus = bus;
        bus.register(this);

        melratixMediaPlayer.setStateChangeListener(new MelratixMediaPlayer.StateChangeListener()
        {
            @Override
            public void onPlaybackComplete()
            {
                // Drops the first entry of the active radio list, with artist radio taking
                // precedence when both flags are set. For example, a list of 3 becomes 2;
                // subList(1, size) needs at least one entry.
                if (isArtistRadioOn())
                {
                    entireArtistRadioTrackList = ImmutableList.copyOf(entireArtistRadioTrackList.subList(1, entireArtistRadioTrackList.size()));
                }
                else if (isGenreRadioOn())
                {
                    entireGenreRadioTrackList = ImmutableList.copyOf(entireGenreRadioTrackList.subList(1, entireGenreRadioTrackList.size()));
                }

                // track complete
                sendMessage(5);
            }

            @Override
            public void onSeekComplete()
            {
                // A finished seek skips the message queue and goes straight to the controller.
                mediaPlayerController.seekComplete();
            }

            @Override
            public void onError(int what, int extra)
            {
                // Errors are queued as message 6 with the codes formatted into the info array, so
                // what 1 and extra 2 become "what: 1, extra: 2".
                sendErrorMessage(PlayerError.MediaPlayer, String.format("what: %d, extra: %d", what, extra));
            }

            @Override
            public void onTrackStartOfPlay() { mediaPlayerController.notifyTrackPlayStarted(); }
        });
        RootState rootState = new RootState();
        addState(rootState);
        setInitialState(rootState);
    }

    /**
     * Packs the error kind and any info strings into the message bundle; case 6 reads error_type
     * back.
     */
    private void sendErrorMessage(PlayerError errorType, String... additionalInfo)
    {
        // player error occurred
        Message m = obtainMessage(6);
        m.getData().putSerializable("error_type", errorType);
        m.getData().putStringArray("error_info", additionalInfo);
        sendMessage(m);
    }

    public PlayerStatus getPlayerStatus()
    {
        return mediaPlayerController.getPlayerStatus();
    }

    public Artist getArtistRadio()
    {
        return artistRadio;
    }

    public PlaybackProgress getPlaybackProgress()
    {
        return mediaPlayerController.getPlaybackProgress();
    }

    /**
     * Reads the track from the controller, not from the public currentTrack field.
     */
    public Track getCurrentTrack()
    {
        return mediaPlayerController.getCurrentTrack();
    }

    @Subscribe
    public void onRadioArtistEvent(RadioArtistEvent event)
    {
        artistRadio = event.artist;
    }

    /**
     * A logout becomes message 11, which pauses the controller.
     */
    @Subscribe
    public void loggedOut(AuthenticationManager.LogoutEvent event)
    {
        // user logged out
        sendMessage(11);
    }

    /**
     * Showing a notification pauses playback through the same message 11.
     */
    @Subscribe
    public void onShowNotification(ShowNotification event) { sendMessage(11); }

    private class RootState extends State
    {
        /**
         * Returns true for every message, so nothing is passed on; most cases read their arguments
         * from the bundle through the helpers below.
         */
        @Override
        public boolean processMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1: // skip to next
                    mediaPlayerController.userTriggeredSkipToNext();
                    break;
                case 2: // skip to previous
                    mediaPlayerController.skipToPrevious();
                    break;
                case 3: // play / pause
                    // Pauses only when Playing; from Paused or Stopped it starts playback.
                    if (mediaPlayerController.getPlayerStatus() == PlayerStatus.Playing)
                    {
                        mediaPlayerController.pause();
                    }
                    else
                    {
                        mediaPlayerController.userTriggeredPlay();
                    }
                    break;
                case 5: // track complete
                    mediaPlayerController.playbackComplete();
                    break;
                case 6: // player error occurred
                    // MediaPlayer errors skip to the next track, Unavailable is broadcast as a
                    // PlayerErrorEvent without touching playback, and any other kind stops the
                    // player.
                    PlayerError errorType = (PlayerError) msg.getData().getSerializable("error_type");
                    if (errorType == PlayerError.MediaPlayer)
                    {
                        mediaPlayerController.playerTriggeredSkipToNext();
                    }
                    else if(errorType == PlayerError.Unavailable)
                    {
                        bus.post(new PlayerErrorEvent(errorType));
                    }
                    else
                    {
                        mediaPlayerController.stop();
                    }
                    break;
                case 8: // set track
                    // A missing current_track arrives as -1.
                    mediaPlayerController.setTrack(getCurrentTrackFromMessage(msg));
                    break;
                case 11: // user logged out
                    mediaPlayerController.pause();
                    break;
                case 9: // seek to
                    mediaPlayerController.seekTo(msg.getData().getInt("seek_to", 0));
                    break;
                case 10: // toggle shuffle / repeat

                	// Each key is optional: a missing shuffle keeps the controller's value and a
                	// missing repeat keeps its mode, so one message can change just one setting.
                	boolean newShuffle = msg.getData().getBoolean("shuffle", mediaPlayerController.getShuffle());
                    RepeatMode newRepeatMode = (RepeatMode)msg.getData().getSerializable("repeat");
                    if (newRepeatMode == null)
                    {
                    	newRepeatMode = mediaPlayerController.getRepeatMode();
                    }

                    mediaPlayerController.setPlayerModes(newShuffle, newRepeatMode);

                    break;
                case 7: // replace tracks
                    TracksContainer tracksContainer = getTracksContainerFromMessage(msg);
                    // Only the restore on service start sends current_track; the saved position is
                    // selected, without playing, when the player has no list yet.
                    int restoredTrack = getCurrentTrackFromMessage(msg);
                    // With 10 tracks, current_track 3 and no current track in the controller,
                    // restoreTracks runs. If current_track is missing (-1), 0, or at least the
                    // list size, or if a track is already loaded, the list is replaced instead,
                    // with or without its container.
                    if (restoredTrack > 0 && restoredTrack < getTracksFromMessage(msg).size()
                            && mediaPlayerController.getCurrentTrack() == null)
                    {
                        mediaPlayerController.restoreTracks(getTracksFromMessage(msg), restoredTrack, tracksContainer);
                    }
                    else if (tracksContainer == null)
                    {
                        mediaPlayerController.replaceTracks(getTracksFromMessage(msg));
                    }
                    else
                    {
                        mediaPlayerController.replaceTracks(getTracksFromMessage(msg), tracksContainer);
                    }
                    break;
                case 12: // play tracks
                    playTracks(msg);
                    break;
                case 4: // add tracks
                    mediaPlayerController.addTracks(getTracksFromMessage(msg));
                    break;
                case 13: // add tracks next
                    mediaPlayerController.addTracksNext(getTracksFromMessage(msg));
                default:
                    break;
            }
            return true;
        }

        /**
         * Picks the controller overload by whether the bundle carries a tracks_container.
         */
        private void playTracks(Message msg)
        {
            TracksContainer tracksContainer = getTracksContainerFromMessage(msg);
            if (tracksContainer == null)
            {
                mediaPlayerController.playTracks(getTracksFromMessage(msg), getCurrentTrackFromMessage(msg));
            }
            else
            {
                mediaPlayerController.playTracks(getTracksFromMessage(msg), getCurrentTrackFromMessage(msg), tracksContainer);
            }
        }

        /**
         * Returns null when the key is absent, which selects the overloads without a container.
         */
        private TracksContainer getTracksContainerFromMessage(Message msg)
        {
            return (TracksContainer)msg.getData().getSerializable("tracks_container");
        }

        private int getCurrentTrackFromMessage(Message msg)
        {
            return msg.getData().getInt("current_track", -1);
        }

        /**
         * Unchecked cast: the bundle entry under tracks must be an ImmutableList of Track.
         */
        private ImmutableList<Track> getTracksFromMessage(Message msg)
        {
            return (ImmutableList<Track>)msg.getData().getSerializable("tracks");
        }
    }

    /**
     * The radio flags are stored on the controller, so these accessors and the controller share
     * one value.
     */
    public boolean isArtistRadioOn()
    {
        return mediaPlayerController.isArtistRadioOn;
    }

    public void setIsArtistRadioOn(boolean isArtistRadioOn)
    {
        mediaPlayerController.isArtistRadioOn = isArtistRadioOn;
    }

    public boolean isGenreRadioOn()
    {
        return mediaPlayerController.isGenreRadioOn;
    }

    public void setIsGenreRadioOn(boolean isGenreRadioOn)
    {
        mediaPlayerController.isGenreRadioOn = isGenreRadioOn;
    }
}

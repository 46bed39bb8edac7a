/*
 * Immutable transition from oldStatus to newStatus with the track that was current at that moment.
 * TrackPlayingTracker reads both statuses to time playing and pausing.
 */
package de.melratix.androidapp.playerservice.events;

import com.google.common.base.Objects;

import de.melratix.androidapp.playerservice.PlayerStatus;

import domain.models.Track;

public class PlayerStateChangedEvent {
    public final PlayerStatus oldStatus;
    public final PlayerStatus newStatus;
    public final Track currentTrack;

    public PlayerStateChangedEvent(PlayerStatus oldStatus, PlayerStatus newStatus, Track currentTrack) {
        // A Playing status requires a track; every other newStatus, and any oldStatus, accepts a
        // null track.
        if (newStatus == PlayerStatus.Playing && currentTrack == null) {
            throw new IllegalArgumentException("currentTrack may not be null if status is Playing");
        }

        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.currentTrack = currentTrack;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("oldStatus", oldStatus)
                .add("newStatus", newStatus)
                .add("currentTrack", currentTrack)
                .toString();
    }
}

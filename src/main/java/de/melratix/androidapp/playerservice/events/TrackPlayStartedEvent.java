/*
 * Immutable notice that a track began playing from a container, with a flag for whether the user
 * started it. TrackPlayingTracker reports the track and the container to the API.
 */
package de.melratix.androidapp.playerservice.events;

import com.google.common.base.Objects;

import domain.models.Track;
import domain.models.TracksContainer;

public class TrackPlayStartedEvent {
    public final Track track;
    public final TracksContainer container;
    public final boolean userTriggered;

    public TrackPlayStartedEvent(Track track, TracksContainer container, boolean userTriggered) {
        this.track = track;
        this.container = container;
        this.userTriggered = userTriggered;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("track", track)
                .add("container", container)
                .add("userTriggered", userTriggered)
                .toString();
    }
}

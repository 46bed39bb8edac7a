/*
 * Immutable snapshot of the new current track, its container, its position and the total track
 * count, with a Guava toString that lists all four fields.
 */
package de.melratix.androidapp.playerservice.events;

import com.google.common.base.Objects;

import domain.models.Track;
import domain.models.TracksContainer;

public final class CurrentTrackChangedEvent {
    public final TracksContainer tracksContainer;
    public final Track track;
    /**
     * Position of track among trackCount entries; the range is not checked here.
     */
    public final int index;
    public final int trackCount;

    public CurrentTrackChangedEvent(TracksContainer tracksContainer, Track track, int index, int trackCount) {
        this.tracksContainer = tracksContainer;
        this.track = track;
        this.index = index;
        this.trackCount = trackCount;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("tracksContainer", tracksContainer)
                .add("track", track)
                .add("index", index)
                .add("trackCount", trackCount)
                .toString();
    }
}

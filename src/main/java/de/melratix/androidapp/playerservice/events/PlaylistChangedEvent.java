/*
 * Immutable pair of a track list and the container it came from, with a Guava toString.
 */
package de.melratix.androidapp.playerservice.events;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import domain.models.Track;
import domain.models.TracksContainer;

public class PlaylistChangedEvent {
    /**
     * Stored as given; the constructor does not reject null.
     */
    public final ImmutableList<Track> playlist;

    /**
     * May be null, since nothing here checks it.
     */
    public final TracksContainer container;

    public PlaylistChangedEvent(ImmutableList<Track> playlist, TracksContainer container) {
        this.playlist = playlist;
        this.container = container;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("playlist", playlist)
                .add("container", container)
                .toString();
    }
}

/*
 * Pairs a track with a tracks container in one value set at construction; neither field is checked
 * for null, and toString prints both.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import domain.models.Track;
import domain.models.TracksContainer;

public class TrackDownload {
    public final Track track;
    public final TracksContainer container;

    public TrackDownload(final Track track, final TracksContainer container) {
        this.track = track;
        this.container = container;
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this)
                .add("track", track)
                .add("container", container)
                .toString();
    }
}

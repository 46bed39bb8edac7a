/*
 * Event object for a playlist change that carries the playlist, its current tracks, the tracks it
 * held before, and a flag. The public final fields and immutable lists keep its contents fixed
 * once it is built; toString lists all four values.
 */
package de.melratix.androidapp.model.impl;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.Playlist;

import domain.models.Track;

public class PlaylistUpdatedEvent {
    public final Playlist playlist;
    public final ImmutableList<Track> tracks;
    public final ImmutableList<Track> oldTracks;
    public final boolean mine;

    public PlaylistUpdatedEvent(Playlist playlist, ImmutableList<Track> tracks, ImmutableList<Track> oldTracks, boolean mine) {
        this.playlist = playlist;
        this.tracks = tracks;
        this.oldTracks = oldTracks;
        this.mine = mine;
    }


    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("playlist", playlist)
                .add("tracks", tracks)
                .add("oldTracks", oldTracks)
                .add("mine", mine)
                .toString();
    }
}

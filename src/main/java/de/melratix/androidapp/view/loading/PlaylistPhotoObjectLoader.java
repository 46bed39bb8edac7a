/*
 * Chooses the images to show for a playlist: up to four distinct albums of its tracks from
 * TracksDb, or the playlist itself when it has no tracks or the lookup fails. The result is
 * delivered directly from onStartLoading, so each start of the loader queries the database again.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.util.DaggerLoader;

import domain.models.Album;
import domain.models.Track;

import images.PhotoObject;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class PlaylistPhotoObjectLoader extends DaggerLoader<ImmutableList<? extends PhotoObject>> {

    /**
     * Maps each track to its album, so that repeated albums collapse in the set built from the
     * tracks.
     */
    private static final Function<Track,Album> ALBUM_TRACK_FUNCTION = new Function<Track, Album>() {
        @Override
        public Album apply(Track input) {
            return input.getAlbum();
        }
    };

    private final Playlist playlist;

    @Inject
    TracksDb tracksDb;

    public PlaylistPhotoObjectLoader(Context context, Playlist playlist) {
        super(context);
        this.playlist = playlist;
    }

    @Override
    protected void onStartLoading() {
        try {
            List<Track> tracks = tracksDb.getContainerTracks(playlist);
            // ImmutableSet keeps first-seen order and drops repeats. For example, tracks from
            // albums A, A, B, C, B, D give [A, B, C, D].
            Set<Album> albums = ImmutableSet.copyOf(Iterables.transform(tracks, ALBUM_TRACK_FUNCTION));

            // With five distinct albums, limit(4) keeps the first four; with two albums, both are
            // delivered.
            if (albums.size() >= 4) {
                deliverResult(FluentIterable.from(albums).limit(4).toList());
            } else if (!albums.isEmpty()) {
                deliverResult(FluentIterable.from(albums).limit(4).toList());
            } else {
                deliverResult(ImmutableList.of(playlist));
            }
        } catch (Exception e) {
            // Any exception falls back to the playlist's own image, so each start delivers a
            // result.
            deliverResult(ImmutableList.of(playlist));
        }
    }
}

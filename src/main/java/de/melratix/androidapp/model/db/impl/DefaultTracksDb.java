/*
 * Reads and writes tracks in the local SQLite store, mostly by building SQL fragments (WHERE,
 * JOIN, ORDER BY) and handing them to a shared TrackDbUtil that runs the query. Container lookups
 * dispatch on the container type to an album query or a playlist query. getTracksContainers works
 * the other way and finds the albums and playlists that contain one track. getTracksById also
 * reports which requested ids had no row. Only storeContainerTracks wraps its writes in an
 * explicit transaction.
 */
package de.melratix.androidapp.model.db.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.PartialResult;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.BasicTracksContainer;

import domain.models.Artist;
import domain.models.Track;
import domain.models.TracksContainer;
import domain.util.Entities;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DefaultTracksDb implements TracksDb {

    /**
     * A single TrackDbUtil is shared by all instances of this class.
     */
    private static final TrackDbUtil TRACK_DB_UTIL = new TrackDbUtil();

    @Inject
    MelratixDbHelper dbHelper;

    @Override
    public Track getTrack(long id) throws DbException {
        // The long id is formatted straight into the clause, e.g. id 42 gives "WHERE
        // Tracks.track_id=42".
        final String sql = String.format("WHERE %s=%d", "Tracks.track_id", id);
        final ImmutableList<Track> tracks = TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(),
                sql, true);

        // Returns null rather than throwing when no track has that id.
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    @Override
    public ImmutableList<Track> getContainerTracks(TracksContainer container) throws DbException {
        final ImmutableList<Track> tracks;
        // Only Playlist and Album containers are supported; any other type ends in
        // IllegalArgumentException.
        if (container.getContainerType() == TracksContainer.ContainerType.Playlist) {
            tracks = getPlaylistTracks(container);
        } else if (container.getContainerType() == TracksContainer.ContainerType.Album) {
            tracks = getAlbumTracks(container);
        } else {
            throw new IllegalArgumentException("Unknown track container");
        }

        return tracks;
    }

    @Override
    public void storeContainerTracks(TracksContainer container, ImmutableList<Track> tracks) throws DbException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If storeContainerTracks throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back every write made in this call.
        db.beginTransaction();
        try {
            TRACK_DB_UTIL.storeContainerTracks(db, container, tracks);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ImmutableList<TracksContainer> getTracksContainers(Track t) throws DbException {
        final List<TracksContainer> out = new ArrayList<>();

        // Albums are found through the track's own Tracks.album column; their containers are added
        // before the playlists found by the second query.
        String sql = String.format("SELECT DISTINCT %s FROM %s JOIN %s ON %s=%s WHERE %s=%d",
                "Albums.album_id", "Albums", "Tracks", "Albums.album_id", "Tracks.album", "Tracks.track_id",
                t.getId());
        Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
        try {
            // An empty cursor leaves isAfterLast true, so no container is added and the method
            // moves on.
            c.moveToFirst();
            while(!c.isAfterLast()) {
                out.add(new BasicTracksContainer(c.getLong(0), TracksContainer.ContainerType.Album, -1));
                c.moveToNext();
            }
        } finally {
            c.close();
        }

        // The second query reuses c, which is why the first cursor is closed in its own finally
        // block before this point.
        sql = String.format("SELECT DISTINCT %s FROM %s WHERE %s=%d",
                "PlaylistTracks.playlist_id", "PlaylistTracks", "PlaylistTracks.track_id", t.getId());
        c = dbHelper.getReadableDatabase().rawQuery(sql, null);
        try {
            c.moveToFirst();
            while(!c.isAfterLast()) {
                out.add(new BasicTracksContainer(c.getLong(0), TracksContainer.ContainerType.Playlist, -1));
                c.moveToNext();
            }
        } finally {
            c.close();
        }

        return ImmutableList.copyOf(out);
    }

    @Override
    public PartialResult<Track> getTracksById(ImmutableList<Long> trackIds) throws DbException {
        // Example: ids [3, 8, 9] give "WHERE Tracks.track_id IN (3,8,9)"; if rows exist only for 3
        // and 9, tracksNotFound is [8].
        final String ids = Entities.COMMA_JOINER.join(trackIds);
        final String sql = String.format("WHERE %s IN (%s)", "Tracks.track_id", ids);

        final ImmutableList<Track> tracks = TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(),
                sql, true);

        final ImmutableList<Long> tracksFound = ImmutableList.copyOf(
                Iterables.transform(tracks, Entities.ENTITY_ID_FUNCTION));

        // Not-found ids keep the order in which they were requested, and a repeated missing id
        // appears once for each time it was requested.
        final ImmutableList<Long> tracksNotFound = ImmutableList.copyOf(
                Iterables.filter(trackIds, Predicates.not(Predicates.in(tracksFound))));

        return new PartialResult<Track>(tracks, tracksNotFound);
    }

    @Override
    public void storeTracks(ImmutableList<Track> tracks) throws DbException {
        // Unlike storeContainerTracks, no transaction is opened here.
        TRACK_DB_UTIL.storeEntities(dbHelper.getWritableDatabase(), tracks);
    }

    @Override
    public ImmutableList<Track> getArtistTracks(Artist artist) throws DbException {
        // The artist's tracks come back sorted by title.
        final String sql = String.format("WHERE %s=%d ORDER BY %s ASC",
                "Tracks.artist", artist.getId(),
                "Tracks.title");
        return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sql, false);
    }

    private ImmutableList<Track> getPlaylistTracks(TracksContainer container) throws DbException {
        // Playlist order comes from PlaylistTracks.position, reached by joining on the track id.
        final String sql = String.format("JOIN %s ON %s=%s WHERE %s=%d ORDER BY %s ASC",
                "PlaylistTracks", "Tracks.track_id", "PlaylistTracks.track_id", "PlaylistTracks.playlist_id",
                container.getId(), "PlaylistTracks.position");

        return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sql, false);
    }

    private ImmutableList<Track> getAlbumTracks(TracksContainer container) throws DbException {
        // Album tracks are ordered by disc first, then by position within the disc.
        final String sql = String.format("WHERE %s=%d ORDER BY %s ASC, %s ASC", "Tracks.album",
                container.getId(), "Tracks.album_disc", "Tracks.album_position");

        return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sql, true);
    }
}

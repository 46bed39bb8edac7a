/*
 * Reads and writes album rows for the album database interface, using AlbumDbUtil for the reads
 * and the helper's writable database for the writes. setArtistAlbums stores an artist's albums
 * inside a single transaction. getAlbumsById splits the requested ids into the albums found with
 * full details and the ids still missing.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.melratix.androidapp.model.db.AlbumsDb;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.PartialResult;

import domain.models.Album;
import domain.models.Artist;
import domain.util.Entities;

import java.util.Set;

import javax.inject.Inject;

public class DefaultAlbumsDb implements AlbumsDb {

    /**
     * Shared by every instance; it holds no per-call state.
     */
    private static final AlbumDbUtil ALBUM_DB_UTIL = new AlbumDbUtil();

    /**
     * Injected before use; every method opens its database through it.
     */
    @Inject
    MelratixDbHelper dbHelper;

    @Override
    public ImmutableList<Album> getArtistAlbums(Artist artist) throws DbException {
        // Returns that artist's albums sorted by title. The third argument asks for DISTINCT rows.
        String sqlAddition = String.format(
                "WHERE %s=%d ORDER BY %s ASC",
                "Albums.artist", artist.getId(), "Albums.title");

        return ALBUM_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);
    }

    @Override
    public void setArtistAlbums(Artist artist,
            ImmutableList<Album> albums) throws DbException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Copying into an ImmutableSet drops duplicate albums, as decided by Album.equals, while
        // keeping the order in which they were given.
        Set<Album> uniqueAlbums = ImmutableSet.copyOf(albums);
        // Every insert below commits together or not at all.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            for (Album album : uniqueAlbums) {
                int trackCount = album.getTrackCount();
                int albumYear = album.getYear();
                int albumDiscCount = album.getDiscCount();
                values.clear();

                values.put("album_id", album.getId());
                values.put("title", album.getTitle());
                values.put("tracks_count", trackCount);
                values.put("disc_count", albumDiscCount);
                values.put("artist", artist.getId());
                values.put("year", albumYear);

                // Only overwrite existing rows when the album carries full details
                int conflictAlg =
                        trackCount > 0 && albumYear > 0 && albumDiscCount > 0
                                ? SQLiteDatabase.CONFLICT_REPLACE
                                : SQLiteDatabase.CONFLICT_IGNORE;

                // disc_count must be at least 1 for REPLACE, so an album with 12 tracks, a year and 0
                // discs is only inserted when absent.
                DbUtils.insertWithOnConflict(db, "Albums", null, values, conflictAlg);
            }

            // Without this call, endTransaction rolls back every insert made in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public PartialResult<Album> getAlbumsById(ImmutableList<Long> ids) throws DbException {
        String idsString = Entities.COMMA_JOINER.join(ids);
        // Only albums with a positive year and track count count as found. A stub row stored
        // through the IGNORE path, for example one with year 0, is reported missing so the caller
        // can fetch it again.
        String sqlAddition = String.format(
                "WHERE %s IN (%s) AND %s > 0 AND %s > 0",
                "Albums.album_id", idsString, "Albums.year", "Albums.tracks_count");
        ImmutableList<Album> entities =
                ALBUM_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);

        ImmutableList<Long> foundIds =
                ImmutableList.copyOf(Iterables.transform(entities, Entities.ENTITY_ID_FUNCTION));
        // Keeps the requested ids in their order, leaving out any that came back. For example, a
        // request for [4, 9] that finds only album 9 reports [4] as missing.
        ImmutableList<Long> missingIds = ImmutableList.copyOf(
                Iterables.filter(ids, Predicates.not(Predicates.in(foundIds))));

        return new PartialResult<>(entities, missingIds);
    }
}

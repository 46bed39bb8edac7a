/*
 * Writes albums and their artists into the Artists and Albums tables, and reads them back through
 * a join that rebuilds each Album with its Artist. storeEntities writes the artist rows before the
 * album rows, and each album row holds only its artist's ID. getEntities places caller-supplied
 * SQL text after the join condition. Both work on a database the caller opened and do not close
 * it.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;

import domain.builders.AlbumBuilder;
import domain.builders.ArtistBuilder;
import domain.exceptions.BuilderException;
import domain.models.Album;
import domain.models.Artist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains code that is used by multiple data providers that relates to albums
 * 
 */
final class AlbumDbUtil {

    /**
     * Stores the given albums in the database, replacing existing entries. Also stores all known
     * artists from the albums in the database.
     * @throws DbException
     */
    public void storeEntities(SQLiteDatabase writableDatabase, ImmutableList<Album> entities) throws DbException {
        ContentValues values = new ContentValues();
        // Store all the associated artists as well
        Set<Artist> artists = new HashSet<Artist>();
        for (Album a : entities) {
            artists.add(a.getArtist());
        }

        for (Artist artist : artists) {
            final int albumCount = artist.getAlbumCount();
            // One ContentValues object serves every row, so it is cleared to drop the previous
            // row's keys.
            values.clear();
            values.put("artist_id", artist.getId());
            values.put("name", artist.getName());
            values.put("album_count", albumCount);
            int conflict;
            // A positive album count replaces a stored artist row; otherwise an existing row wins,
            // so a stored count of 12 survives an incoming count of 0.
            if (albumCount > 0) {
                conflict = SQLiteDatabase.CONFLICT_REPLACE;
            } else {
                conflict = SQLiteDatabase.CONFLICT_IGNORE;
            }
            DbUtils.insertWithOnConflict(writableDatabase, "Artists", null, values, conflict);
        }

        for (Album album : entities) {
            final int tracks_count = album.getTrackCount();
            final int year = album.getYear();
            final int disc_count = album.getDiscCount();

            values.clear();
            values.put("album_id", album.getId());
            values.put("title", album.getTitle());
            values.put("tracks_count", tracks_count);
            values.put("disc_count", disc_count);
            values.put("artist", album.getArtist().getId());
            values.put("year", year);
            // Albums always replace an existing row, so storing an album again refreshes all its
            // columns.
            DbUtils.insertWithOnConflict(writableDatabase, "Albums", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public ImmutableList<Album> getEntities(SQLiteDatabase readableDatabase, String sqlAddition, boolean showDistint) throws DbException {
        AlbumBuilder albumBuilder = new AlbumBuilder();
        ArtistBuilder artistBuilder = new ArtistBuilder();
        Cursor cursor = null;
        try {
            // The select order fixes the cursor indexes read below: 0 to 4 are album columns and 5
            // to 7 are artist columns; the first placeholder is DISTINCT or empty.
            String format = "SELECT %s %s, %s, %s, %s, %s, %s, %s, %s FROM %s JOIN %s ON %s=%s %s";
            String sql = String.format(format, showDistint ? "DISTINCT" : "",
                    "Albums.album_id", "Albums.title", "Albums.tracks_count", "Albums.year", "Albums.disc_count",
                    "Artists.artist_id", "Artists.name", "Artists.album_count",
                    "Albums",
                    "Artists",
                    "Artists.artist_id", "Albums.artist",
                    sqlAddition);

            cursor = readableDatabase.rawQuery(sql, null);
            // Build an album with its artist for each row
            cursor.moveToFirst();
            List<Album> albums = new ArrayList<Album>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                Artist artist = artistBuilder
                        .id(cursor.getLong(5))
                        .name(cursor.getString(6))
                        .albumCount(cursor.getInt(7)).build();
                albums.add(albumBuilder.id(cursor.getLong(0)).title(cursor.getString(1)).artist(artist)
                        .trackCount(cursor.getInt(2)).year(cursor.getInt(3)).discCount(cursor.getInt(4)).build());
                cursor.moveToNext();
            }
            return ImmutableList.copyOf(albums);
        } catch (BuilderException e) {
            throw new DbException(e);
        } finally {
            // Runs on both the return and the exception path, so the cursor is released either
            // way.
            DbUtils.closeQuietly(cursor);
        }
    }
}

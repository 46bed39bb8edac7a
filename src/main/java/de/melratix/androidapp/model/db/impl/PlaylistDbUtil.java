/*
 * Maps Playlist objects to and from the "Playlists" table. storeEntities writes each playlist as
 * an insert that replaces any conflicting row. getEntities selects the four playlist columns,
 * appends the caller's fragment, and builds one Playlist per row with a single reused builder. No
 * transaction is opened here, so batching writes is left to the caller.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.Playlist;

import domain.exceptions.BuilderException;

import java.util.ArrayList;
import java.util.List;

final class PlaylistDbUtil {

    public void storeEntities(SQLiteDatabase db, ImmutableList<Playlist> playlists) throws DbException {
        // One ContentValues is reused across the loop; clear() makes each insert carry only the
        // current playlist's values.
        final ContentValues cv = new ContentValues();

        for (Playlist playlist : playlists) {
            cv.clear();

            cv.put("playlist_id", playlist.getId());
            cv.put("title", playlist.getTitle());
            cv.put("tracks_count", playlist.getTrackCount());
            cv.put("length", playlist.getLength());

            // A conflicting row, such as one with the same playlist_id if that column is
            // constrained, is replaced rather than failing.
            DbUtils.insertWithOnConflict(db, "Playlists", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public ImmutableList<Playlist> getEntities(SQLiteDatabase db, String sqlAddition,
                                               boolean distinct, String... selectionArgs) throws DbException {
        // The same builder serves every row; each iteration sets all four fields before build, so
        // no value carries over from the previous row.
        final PlaylistBuilder playlist = new PlaylistBuilder();
        // sqlAddition is appended after "FROM Playlists" and supplies any JOIN, WHERE or ORDER BY;
        // selectionArgs fill its ? placeholders.
        final String sql = String.format("SELECT %s %s, %s, %s, %s FROM %s %s",
                distinct ? "DISTINCT" : "", "Playlists.playlist_id", "Playlists.title",
                "Playlists.tracks_count", "Playlists.length", "Playlists", sqlAddition);

        Cursor row = null;
        try {
            row = db.rawQuery(sql, selectionArgs);
            // An empty result returns an empty list before any row is read.
            if (!row.moveToFirst()) {
                return ImmutableList.of();
            }

            final List<Playlist> out = new ArrayList<>(row.getCount());
            while (!row.isAfterLast()) {
                out.add(
                        playlist.id(row.getLong(0)).title(row.getString(1))
                                .trackCount(row.getInt(2)).length(row.getInt(3))
                                .build());

                row.moveToNext();
            }

            return ImmutableList.copyOf(out);
        } catch (BuilderException e) {
            throw new DbException(e);
        } finally {
            DbUtils.closeQuietly(row);
        }
    }
}

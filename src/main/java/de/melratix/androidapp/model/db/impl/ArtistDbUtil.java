/*
 * Turns Artist models into Artists rows and turns query results back into Artist models. Writes
 * use insert-or-replace or insert-or-ignore depending on whether the artist carries album data.
 * Reads run a SELECT over Artists to which the caller adds its own SQL clause.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;

import domain.builders.ArtistBuilder;
import domain.exceptions.BuilderException;
import domain.models.Artist;

import java.util.ArrayList;
import java.util.List;

final class ArtistDbUtil {

    public void storeEntities(SQLiteDatabase db,
            ImmutableList<Artist> entities) throws DbException {
        // One ContentValues is reused for the whole batch and cleared for each artist, so no
        // column from one artist carries over to the next.
        ContentValues values = new ContentValues();

        final String table = "Artists";

        for (Artist artist : entities) {
            int albumCount = artist.getAlbumCount();
            values.clear();
            values.put("artist_id", artist.getId());
            values.put("name", artist.getName());
            values.put("album_count", albumCount);

            // Only overwrite existing rows when the artist carries album data
            int conflictAlg = albumCount > 0
                    ? SQLiteDatabase.CONFLICT_REPLACE
                    : SQLiteDatabase.CONFLICT_IGNORE;
            // For example, an artist with albumCount 0 is inserted only if its id is absent, so a
            // stored count such as 5 is never overwritten with 0.
            DbUtils.insertWithOnConflict(db, table, null, values, conflictAlg);
        }
    }

    /**
     * sqlAddition is added to the query as it stands, right after FROM Artists, so the caller
     * supplies WHERE, JOIN or ORDER BY text.
     */
    public ImmutableList<Artist> getEntities(SQLiteDatabase db,
            String sqlAddition, boolean distinct) throws DbException {
        ArtistBuilder builder = new ArtistBuilder();

        String distinctKeyword = distinct ? "DISTINCT" : "";

        Cursor c = null;
        try {
            String query = String.format(
                    "SELECT %s %s, %s, %s FROM %s %s",
                    distinctKeyword,
                    "Artists.artist_id",
                    "Artists.name",
                    "Artists.album_count",
                    "Artists", sqlAddition);
            c = db.rawQuery(query, null);
            // On an empty result the cursor is already after the last row, so the loop is skipped
            // and an empty list is returned.
            c.moveToFirst();

            List<Artist> result = new ArrayList<>(c.getCount());
            while (!c.isAfterLast()) {
                // Column indexes 0, 1 and 2 follow the order of the SELECT list above, and one
                // builder is reused for every row.
                Artist entity = builder
                        .id(c.getLong(0))
                        .name(c.getString(1))
                        .albumCount(c.getInt(2))
                        .build();
                result.add(entity);
                c.moveToNext();
            }
            return ImmutableList.copyOf(result);
        } catch (BuilderException e) {
            // A row the builder rejects aborts the whole read, wrapped as a DbException.
            throw new DbException(e);
        } finally {
            // Runs on success and on failure alike, so the cursor is always released.
            DbUtils.closeQuietly(c);
        }
    }

}

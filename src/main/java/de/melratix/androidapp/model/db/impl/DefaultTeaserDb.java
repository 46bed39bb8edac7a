/*
 * Keeps a single active set of teasers, each pointing at an album or playlist, and rebuilds it in
 * its stored order. setActiveTeaserSet writes the referenced entities, empties Teasers and inserts
 * one row per teaser with a position, all in one transaction. getActiveTeaserSet reads Teasers by
 * position and loads each entity by id through the album and playlist helpers. Teasers whose
 * entity cannot be found are left out.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TeaserDb;
import de.melratix.androidapp.model.domain.CompleteTeaser;
import de.melratix.androidapp.model.domain.Playlist;

import domain.models.Album;
import domain.models.Entity;
import domain.models.Teasable;

import java.util.ArrayList;

import javax.inject.Inject;

public class DefaultTeaserDb implements TeaserDb {
    @Inject MelratixDbHelper dbHelper;

    private static final AlbumDbUtil ALBUM_DB_UTIL = new AlbumDbUtil();
    private static final PlaylistDbUtil PLAYLIST_DB_UTIL = new PlaylistDbUtil();

    /**
     * Each entity is written as its own one-element list.
     */
    private void storeTeaserEntities(SQLiteDatabase db, ImmutableList<CompleteTeaser> teaserSet) throws DbException {
        for (CompleteTeaser teaser : teaserSet) {
            if (teaser.entity instanceof Album) {
                ALBUM_DB_UTIL.storeEntities(db, ImmutableList.of((Album) teaser.entity));
            } else if (teaser.entity instanceof Playlist) {
                PLAYLIST_DB_UTIL.storeEntities(db, ImmutableList.of((Playlist) teaser.entity));
            } else {
                // Any other entity type throws before setTransactionSuccessful is reached, so the
                // whole call rolls back and the old teaser set stays.
                throw new IllegalArgumentException("Unknown teaser type: " + teaser.entity.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void setActiveTeaserSet(ImmutableList<CompleteTeaser> teaserSet) throws DbException {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            db.beginTransaction();

            // Entity rows are written before the teaser rows that refer to them by id.
            storeTeaserEntities(db, teaserSet);

            // only one set of teasers is active, so wipe out the table and start over.
            DbUtils.delete(db, "Teasers", null, null);

            int position = 0;
            for (CompleteTeaser teaser : teaserSet) {
                values.clear();
                // Stores the type code next to the id, so the reader knows which table to load the
                // entity from.
                values.put("entity_type", teaser.entity.getEntityType().dbValue);
                values.put("entity", teaser.entity.getId());
                values.put("teaser_id", teaser.teaserId);
                values.put("position", position++);
                values.put("small_url", teaser.smallUrl);
                values.put("big_url", teaser.bigUrl);
                // CONFLICT_IGNORE drops a conflicting teaser row instead of failing the set.
                DbUtils.insertWithOnConflict(db, "Teasers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ImmutableList<CompleteTeaser> getActiveTeaserSet() throws DbException {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s ORDER BY %s", "Teasers.entity_type", "Teasers.entity", "Teasers.teaser_id", "Teasers.small_url", "Teasers.big_url", "Teasers", "Teasers.position");
            cursor = db.rawQuery(query, null);
            // On an empty table moveToFirst leaves the cursor past the end, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();

            ArrayList<CompleteTeaser> teasers = new ArrayList<>(cursor.getCount());
            while(!cursor.isAfterLast()) {
                // The stored code is turned back into its Entity value, which picks the lookup
                // path below.
                Entity entityType = Entity.fromDbValue(cursor.getInt(0));
                long entityId = cursor.getLong(1);
                long teaserId = cursor.getLong(2);
                String smallUrl = cursor.getString(3);
                String bigUrl = cursor.getString(4);
                // Types other than Album and Playlist leave entity null, so such teasers are
                // dropped.
                Teasable entity = null;
                if (entityType == Entity.Album) {
                    // The album id is formatted straight into the clause, e.g. WHERE
                    // Albums.album_id=42, while the playlist lookup binds the id as a ? argument.
                    String albumWhere = String.format("WHERE %s=%s", "Albums.album_id", entityId);
                    // This runs one extra query per teaser row on the same readable database.
                    ImmutableList<Album> albums = ALBUM_DB_UTIL.getEntities(db, albumWhere, true);
                    if (!albums.isEmpty()) {
                        entity = albums.get(0);
                    }
                } else if (entityType == Entity.Playlist) {
                    ImmutableList<Playlist> playlists = PLAYLIST_DB_UTIL.getEntities(db, "WHERE Playlists.playlist_id=?", true, String.valueOf(entityId));
                    if (!playlists.isEmpty()) {
                        entity = playlists.get(0);
                    }
                }

                // A teaser whose entity could not be rebuilt from stored albums or playlists is
                // left out rather than returned with a null entity.
                if (entity != null) {
                    teasers.add(new CompleteTeaser(teaserId, entity, smallUrl, bigUrl));
                }


                cursor.moveToNext();
            }
            return ImmutableList.copyOf(teasers);
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }
}

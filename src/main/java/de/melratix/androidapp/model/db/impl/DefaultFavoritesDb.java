/*
 * Stores and reads per-user favorite tracks, albums and artists in a Favorites table keyed by user
 * row id, entity type and entity id, with a dirty flag for local changes. Each store method first
 * saves the entities through the matching db util. It then rewrites that user's favorite rows for
 * the type inside a transaction, and dirty rows survive the rewrite. Reads join Favorites onto the
 * entity table and keep only rows with favorited=1. setFavorited marks a row dirty, and markClean
 * clears the flag, after which the next store for that type may delete and rewrite the row.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.FavoriteEntry;
import de.melratix.androidapp.model.db.FavoritesDb;
import de.melratix.androidapp.model.db.UserDb;
import de.melratix.androidapp.model.domain.User;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Favoriteable;
import domain.models.Track;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class DefaultFavoritesDb implements FavoritesDb {

    /**
     * One util per entity kind; each get and store method uses the one that matches the entity
     * type it handles.
     */
    private static final TrackDbUtil TRACK_DB_UTIL = new TrackDbUtil();
    private static final AlbumDbUtil ALBUM_DB_UTIL = new AlbumDbUtil();
    private static final ArtistDbUtil ARTIST_DB_UTIL = new ArtistDbUtil();
    /**
     * These fields are set by injection and are null until then, so no method here can run before
     * the object is injected.
     */
    @Inject
    MelratixDbHelper dbHelper;
    @Inject
    UserDb userDb;

    @Override
    public ImmutableList<Track> getTracks(User user) throws DbException {
        // Favorites.user holds the user's row id, not the user object, so every method here
        // resolves that id first.
        long userId = userDb.getUserId(user);
        // Extra SQL passed to the track util: it joins Favorites on the track id and keeps rows of
        // the Track type that are favorited for this user, e.g. user row 4 ends the clause with
        // Favorites.favorited=1 AND Favorites.user=4.
        @SuppressWarnings("ConstantConditions")
        String sqlAddition = String.format(
                "JOIN %s ON %s=%s WHERE %s='%s' AND %s=%d AND %s=%d",
                "Favorites",
                "Favorites.entity", "Tracks.track_id",
                "Favorites.entity_type", Entity.Track.dbValue,
                "Favorites.favorited", 1,
                "Favorites.user", userId);
        return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);
    }

    @Override
    public void storeTracks(User user, ImmutableList<Track> favoriteTracks) throws DbException {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // Tracks are saved before their favorite rows so the join in getTracks can find them.
        TRACK_DB_UTIL.storeEntities(writableDatabase, favoriteTracks);
        storeFavorites(writableDatabase, user, favoriteTracks, Entity.Track);
    }

    @Override
    public ImmutableList<Album> getAlbums(User user) throws DbException {
        long userId = userDb.getUserId(user);

        // Same filter as getTracks, applied to the album id column and the Album entity type.
        @SuppressWarnings("ConstantConditions")
        String sqlAddition = String.format(
                "JOIN %s ON %s=%s WHERE %s='%s' AND %s=%d AND %s=%d",
                "Favorites",
                "Favorites.entity", "Albums.album_id",
                "Favorites.entity_type", Entity.Album.dbValue,
                "Favorites.favorited", 1,
                "Favorites.user", userId);
        return ALBUM_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);
    }

    @Override
    public void storeAlbums(User user, ImmutableList<Album> favoriteAlbums) throws DbException {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ALBUM_DB_UTIL.storeEntities(writableDatabase, favoriteAlbums);
        storeFavorites(writableDatabase, user, favoriteAlbums, Entity.Album);
    }

    @Override
    public ImmutableList<Artist> getArtists(User user) throws DbException {
        long userId = userDb.getUserId(user);

        // Same filter as getTracks, applied to the artist id column and the Artist entity type.
        @SuppressWarnings("ConstantConditions")
        String sqlAddition = String.format(
                "JOIN %s ON %s=%s WHERE %s='%s' AND %s=%d AND %s=%d",
                "Favorites",
                "Favorites.entity", "Artists.artist_id",
                "Favorites.entity_type", Entity.Artist.dbValue,
                "Favorites.favorited", 1,
                "Favorites.user", userId);
        return ARTIST_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);
    }

    @Override
    public void storeArtists(User user, ImmutableList<Artist> favoriteArtists) throws DbException {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ARTIST_DB_UTIL.storeEntities(writableDatabase, favoriteArtists);
        storeFavorites(writableDatabase, user, favoriteArtists, Entity.Artist);
    }

    @Override
    public boolean isFavorited(User user, Favoriteable favoriteable) throws DbException {
        long userId = userDb.getUserId(user);

        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        // Reads the favorited column of the row for this user, entity type and entity id.
        String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                "Favorites.favorited", "Favorites",
                "Favorites.user", userId,
                "Favorites.entity_type", favoriteable.getEntityType().dbValue,
                "Favorites.entity", favoriteable.getId());

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(sql, null);
            // No row means the entity was never marked, which counts as not favorited; a row kept
            // with favorited=0 after unfavoriting also gives false.
            if (cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                return i > 0;
            }
        } finally {
            // Closes the cursor on the early return, the fall-through return and on exceptions
            // alike.
            DbUtils.closeQuietly(cursor);
        }
        return false;
    }

    @Override
    public void setFavorited(User user, Favoriteable favoriteable, boolean favorited) throws DbException {
        long userId = userDb.getUserId(user);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

        // Both branches insert with CONFLICT_REPLACE, so a conflicting existing row is overwritten
        // rather than duplicated, and dirty=1 marks the row as a local change.
        if (favorited) {
            ContentValues values = new ContentValues(3);
            values.put("user", userId);
            values.put("entity_type", favoriteable.getEntityType().dbValue);
            values.put("entity", favoriteable.getId());
            values.put("dirty", 1);
            DbUtils.insertWithOnConflict(writableDatabase, "Favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            ContentValues values = new ContentValues(5);
            values.put("user", userId);
            values.put("entity_type", favoriteable.getEntityType().dbValue);
            values.put("entity", favoriteable.getId());
            values.put("favorited", 0);
            values.put("dirty", 1);
            // Unfavoriting writes favorited=0 with dirty=1, so storeFavorites keeps this local
            // change until it is synced.
            DbUtils.insertWithOnConflict(writableDatabase, "Favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void markClean(User user, Favoriteable favoriteable) throws DbException {
        long userId = userDb.getUserId(user);

        // Clears dirty for just this user, type and entity; once the row is clean, the next
        // storeFavorites for its type deletes it.
        String format = String.format("UPDATE %s SET dirty=0 WHERE %s=%d AND %s=%d AND %s=%d",
                "Favorites",
                "Favorites.user", userId,
                "Favorites.entity_type", favoriteable.getEntityType().dbValue,
                "Favorites.entity", favoriteable.getId());

        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.execSQL(format);
    }

    private void storeFavorites(SQLiteDatabase writableDatabase, User user, ImmutableList<? extends Favoriteable> entities, Entity entityType) throws DbException {
        long userId = userDb.getUserId(user);

        // The delete and the inserts form one transaction: endTransaction without
        // setTransactionSuccessful rolls back, so a failure leaves the earlier favorites in place.
        writableDatabase.beginTransaction();
        try {
            //delete old favorites, but keep the non-synced new ones
            String whereClause = String.format(
                    "%s=%d AND %s=%d AND %s=%d",
                    "Favorites.user", userId,
                    "Favorites.entity_type", entityType.dbValue,
                    "Favorites.dirty", 0
            );
            DbUtils.delete(writableDatabase, "Favorites", whereClause, null);

            // One ContentValues is reused and cleared on each pass, so no key carries over between
            // entities.
            ContentValues values = new ContentValues();
            for (Favoriteable favoriteable : entities) {
                values.clear();
                values.put("user", userId);
                values.put("entity", favoriteable.getId());
                values.put("entity_type", entityType.dbValue);
                // CONFLICT_IGNORE leaves a conflicting existing row untouched, so a dirty row kept
                // by the delete, such as one with favorited=0, is not overwritten by the incoming
                // list.
                DbUtils.insertWithOnConflict(writableDatabase, "Favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    @Override
    public ImmutableSet<FavoriteEntry> getFavoriteEntries(User user, ImmutableList<? extends EntityObject> favoriteables) throws DbException {
        long userId = userDb.getUserId(user);
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        // creating unique ids
        Set<Long> lookupIds = new HashSet<>();

        // The set drops duplicate ids, so ids 5, 5 and 9 put only 5 and 9 into the IN list.
        for (EntityObject e : favoriteables) {
            lookupIds.add(e.getId());
        }

        // Unfavorited rows (favorited=0) are kept until synced and must not count as favorites.
        String sql = String.format("SELECT %s,%s FROM %s WHERE %s=%d AND %s=1 AND %s in(%s)",
                "Favorites.entity", "Favorites.entity_type", "Favorites",
                "Favorites.user", userId,
                "Favorites.favorited",
                "Favorites.entity", Joiner.on(",").join(lookupIds));

        Cursor cursor = null;
        try {
            // The query does not filter on entity type, so a favorited row of any type with a
            // matching id is returned, and the type read from that row tells which kind it is.
            cursor = readableDatabase.rawQuery(sql, null);

            // An empty result gives an empty set; otherwise each row becomes an entry holding the
            // entity id and the Entity decoded from its stored type value.
            if (cursor.moveToFirst()) {
                Set<FavoriteEntry> favIds = new HashSet<>();
                while (!cursor.isAfterLast()) {
                    favIds.add(
                            new FavoriteEntry(
                                    cursor.getLong(0),
                                    Entity.fromDbValue(cursor.getInt(1))
                            )
                    );
                    cursor.moveToNext();
                }
                return ImmutableSet.copyOf(favIds);
            }
            return ImmutableSet.of();
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }
}

/*
 * Keeps a user's playlists and their order in SQLite. Playlists holds the playlist rows,
 * UserPlaylists links a user row id to a playlist with a position, and ContainerDownloads holds
 * per-container download entries. Adding or updating one playlist stores the playlist, its user
 * link and its tracks in a single transaction and reuses any existing position. updatePlaylists
 * resyncs a whole list: it rewrites positions from the given order and drops links that are not in
 * it. Playlists also carry a dirty flag that is set and read separately.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.UserDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;

import domain.models.Track;
import domain.models.TracksContainer;
import domain.util.Entities;

import javax.inject.Inject;

public class DefaultMyMusicDb implements MyMusicDb {
    private static final TrackDbUtil TRACK_DB_UTIL = new TrackDbUtil();
    private static final AlbumDbUtil ALBUM_DB_UTIL = new AlbumDbUtil();
    private static final ArtistDbUtil ARTIST_DB_UTIL = new ArtistDbUtil();
    private static final PlaylistDbUtil PLAYLIST_DB_UTIL = new PlaylistDbUtil();
    public static String TAG = "DefaultMyMusicDb";
    @Inject
    MelratixDbHelper dbHelper;
    @Inject
    UserDb userDb;

    @Override
    public ImmutableList<Playlist> getPlaylists(User user) throws DbException {
        // Selects the user's playlists by user hash through UserPlaylists, sorted by stored
        // position; sqlEscapeString quotes and escapes the hash because it is inlined as text.
        @SuppressWarnings("ConstantConditions")
        String sqlAddition = String.format(
                "JOIN %s ON %s=%s JOIN %s ON %s=%s WHERE %s=%s ORDER BY %s",
                "UserPlaylists",
                "Playlists.playlist_id", "UserPlaylists.playlist",
                "Users", "UserPlaylists.user", "Users.user_id",
                "Users.user_hash", DatabaseUtils.sqlEscapeString(String.valueOf(user.getUserHash())),
                "UserPlaylists.position"
        );
        return PLAYLIST_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);
    }

    @Override
    public boolean hasPlaylistId(User user, long playlistId) throws DbException {
        // Counts the link rows for this playlist id and user hash, both bound as ? arguments, so
        // the result is true only when this user has the playlist linked.
        @SuppressWarnings("ConstantConditions")
        String query = String.format(
                "SELECT COUNT(*) FROM %s JOIN %s ON %s=%s JOIN %s ON %s=%s WHERE %s=? AND %s=?",
                "Playlists",
                "UserPlaylists", "Playlists.playlist_id", "UserPlaylists.playlist",
                "Users", "Users.user_id", "UserPlaylists.user",
                "Playlists.playlist_id", "Users.user_hash"
        );
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {String.valueOf(playlistId), user.getUserHash()};
            cursor = database.rawQuery(query, selectionArgs);

            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return false;
    }

    @Override
    public boolean removePlaylist(User user, Playlist playlist) throws DbException {
        // Only the user's link row is deleted; the Playlists row and its tracks stay.
        long userRowId = userDb.getUserId(user);
        String where = String.format("%s=%d AND %s=%d",
                "UserPlaylists.playlist", playlist.getId(),
                "UserPlaylists.user", userRowId);
        int rowsDeleted = DbUtils.delete(dbHelper.getWritableDatabase(), "UserPlaylists", where, null);
        return rowsDeleted > 0;
    }

    @Override
    public boolean removeContainerPlaylist(Playlist playlist) throws DbException {
        // Limited to the playlist container type, so a container of another type with the same id
        // keeps its download entries.
        String where = String.format("%s=%d AND %s=%d",
                "ContainerDownloads.container", playlist.getId(),
                "ContainerDownloads.container_type", TracksContainer.ContainerType.Playlist.typeId);
        int rowsDeleted = DbUtils.delete(dbHelper.getWritableDatabase(), "ContainerDownloads", where, null);
        return rowsDeleted > 0;
    }

    @Override
    public void markPlaylistDirty(Playlist playlist, boolean dirty) throws DbException {
        // Writes 1 or 0 to the playlist row's dirty column; when the id is not stored, no row
        // changes.
        String sql = String.format("UPDATE %s SET dirty=%d WHERE %s=%d",
                "Playlists", dirty ? 1 : 0,
                "Playlists.playlist_id", playlist.getId());

        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.execSQL(sql);
    }

    @Override
    public boolean isPlaylistDirty(Playlist playlist) throws DbException {
        String sql = String.format("SELECT %s FROM %s WHERE %s=%d",
                "Playlists.dirty", "Playlists",
                "Playlists.playlist_id", playlist.getId());

        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(sql, null);
            // A playlist with no stored row reads as not dirty.
            if (cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                return i != 0;
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return false;
    }

    @Override
    public void addOrUpdatePlaylist(User user, Playlist playlist, ImmutableList<Track> tracks) throws DbException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Playlist, link and tracks are written together; a SQLException is wrapped in
        // DbException, and because setTransactionSuccessful is then skipped, endTransaction rolls
        // all of them back.
        db.beginTransaction();

        try {
            long userRowId = userDb.getUserId(user);
            PLAYLIST_DB_UTIL.storeEntities(db, ImmutableList.of(playlist));

            ContentValues values = new ContentValues();
            values.put("user", userRowId);
            values.put("playlist", playlist.getId());
            // The position is read before the replace so that an existing link keeps its place; a
            // new link gets 0.
            values.put("position", getPosition(db, userRowId, playlist.getId()));
            // CONFLICT_REPLACE overwrites a conflicting link row, which is why the old position is
            // copied in above.
            DbUtils.insertWithOnConflict(db, "UserPlaylists", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            TRACK_DB_UTIL.storeContainerTracks(db, playlist, tracks);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same steps as addOrUpdatePlaylist, except the link row also gets the TEMP_UNKNOWN download
     * state.
     */
    @Override
    public void addOrUpdateTempPlaylist(User user, Playlist playlist, ImmutableList<Track> tracks) throws DbException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            long userRowId = userDb.getUserId(user);
            PLAYLIST_DB_UTIL.storeEntities(db, ImmutableList.of(playlist));

            ContentValues values = new ContentValues();
            values.put("user", userRowId);
            values.put("playlist", playlist.getId());
            values.put("position", getPosition(db, userRowId, playlist.getId()));
            values.put("state", DownloadStatus.TEMP_UNKNOWN.dbValue);
            DbUtils.insertWithOnConflict(db, "UserPlaylists", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            TRACK_DB_UTIL.storeContainerTracks(db, playlist, tracks);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * allPlaylistIds is taken as the full set of playlists the user keeps, in display order; only
     * updatedPlaylists are stored and relinked.
     */
    @Override
    public void updatePlaylists(User user, ImmutableList<Playlist> updatedPlaylists, ImmutableList<Long> allPlaylistIds) throws DbException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {

            long userRowId = userDb.getUserId(user);
            PLAYLIST_DB_UTIL.storeEntities(db, updatedPlaylists);

            //store relation for updated playlists
            ContentValues values = new ContentValues();
            // These link rows are written without a position; the loop below assigns one.
            for (Playlist updatedPlaylist : updatedPlaylists) {
                values.clear();
                values.put("user", userRowId);
                values.put("playlist", updatedPlaylist.getId());

                DbUtils.insertWithOnConflict(db, "UserPlaylists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            //clean up position
            int position = 0;
            String userRowIdStr = String.valueOf(userRowId);
            // Positions follow the order of allPlaylistIds: ids 7, 3 and 9 get positions 0, 1 and
            // 2, and an id with no link row for this user updates nothing.
            for (Long playlistId : allPlaylistIds) {
                values.clear();
                values.put("position", position++);

                String where = String.format("%s=? AND %s=?", "UserPlaylists.playlist", "UserPlaylists.user");
                String[] selectionArgs = {String.valueOf(playlistId), userRowIdStr};


                db.update("UserPlaylists", values, where, selectionArgs);
            }

            //clean up relations to removed ones
            String ids = Entities.COMMA_JOINER.join(allPlaylistIds);
            // Removes this user's links to every playlist not in allPlaylistIds; the Playlists
            // rows themselves stay.
            String query = String.format("DELETE FROM %s WHERE %s=%d AND %s NOT IN (%s)",
                    "UserPlaylists",
                    "UserPlaylists.user", userRowId,
                    "UserPlaylists.playlist", ids
            );
            db.execSQL(query);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the stored position of the user's link to the playlist, or 0 when no link exists
     * yet.
     */
    private int getPosition(SQLiteDatabase db, long userRowId, long playlistId) {
        @SuppressWarnings("ConstantConditions")
        String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                "UserPlaylists.position", "UserPlaylists",
                "UserPlaylists.user", userRowId,
                "UserPlaylists.playlist", playlistId
        );

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return 0;
    }

}

/*
 * Stores and reads ordered lists of albums, artists and playlists filed under a named tag, plus
 * per-language genre lists that each point to a tag. A tag name is resolved to a Tags.tag_id by
 * createTag, which inserts the name if it is not there yet. TaggedEntities rows link that id, an
 * entity type code and an entity id, with a position. Reads join the entity table through
 * TaggedEntities to Tags and sort by position. Each setter runs in one transaction: it clears the
 * old links for that tag and type, then inserts new ones in list order, so a failure rolls back to
 * the previous list.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.builder.GenreBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TaggedEntitiesDb;
import de.melratix.androidapp.model.domain.BasicPhotoObject;
import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.model.domain.Playlist;

import domain.exceptions.BuilderException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;

import images.PhotoObject;
import images.PhotoType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class DefaultTaggedEntitiesDb implements TaggedEntitiesDb {
    @Inject
    MelratixDbHelper dbHelper;

    /**
     * Static helpers shared by all instances; they write entity rows and read entities using a
     * JOIN/WHERE clause appended to their own query.
     */
    private static final AlbumDbUtil ALBUM_DB_UTIL = new AlbumDbUtil();
    private static final ArtistDbUtil ARTIST_DB_UTIL = new ArtistDbUtil();
    private static final PlaylistDbUtil PLAYLIST_DB_UTIL = new PlaylistDbUtil();

    @Override
    public ImmutableList<Album> getTaggedAlbums(String genre) throws DbException {
        // Builds, for genre "rock", roughly: JOIN TaggedEntities ON
        // Albums.album_id=TaggedEntities.entity JOIN Tags ON TaggedEntities.tag=Tags.tag_id WHERE
        // TaggedEntities.entity_type=<album code> AND Tags.name='rock' ORDER BY
        // TaggedEntities.position. The type filter keeps artist or playlist links with the same id
        // from matching.
        String joinClause = String.format("JOIN %s ON %s=%s JOIN %s ON %s=%s WHERE %s=%d AND %s='%s' ORDER BY %s", "TaggedEntities", "Albums.album_id", "TaggedEntities.entity", "Tags", "TaggedEntities.tag", "Tags.tag_id", "TaggedEntities.entity_type", Entity.Album.dbValue, "Tags.name", escapeQuotes(genre), "TaggedEntities.position");
        return ALBUM_DB_UTIL.getEntities(this.dbHelper.getReadableDatabase(), joinClause, true);
    }

    @Override
    public ImmutableList<Artist> getTaggedArtists(String genre) throws DbException {
        String joinClause = String.format("JOIN %s ON %s=%s JOIN %s ON %s=%s WHERE %s=%d AND %s='%s' ORDER BY %s", "TaggedEntities", "Artists.artist_id", "TaggedEntities.entity", "Tags", "TaggedEntities.tag", "Tags.tag_id", "TaggedEntities.entity_type", Entity.Artist.dbValue, "Tags.name", escapeQuotes(genre), "TaggedEntities.position");
        return ARTIST_DB_UTIL.getEntities(this.dbHelper.getReadableDatabase(), joinClause, true);
    }

    @Override
    public ImmutableList<Playlist> getTaggedPlaylists(String genre) throws DbException {
        String joinClause = String.format("JOIN %s ON %s=%s JOIN %s ON %s=%s WHERE %s=%d AND %s='%s' ORDER BY %s", "TaggedEntities", "Playlists.playlist_id", "TaggedEntities.entity", "Tags", "TaggedEntities.tag", "Tags.tag_id", "TaggedEntities.entity_type", Entity.Playlist.dbValue, "Tags.name", escapeQuotes(genre), "TaggedEntities.position");
        return PLAYLIST_DB_UTIL.getEntities(this.dbHelper.getReadableDatabase(), joinClause, true);
    }

    // doubles single quotes so the tag can be embedded in a quoted SQL literal
    private static String escapeQuotes(String value) {
        // String.valueOf turns a null tag into the text "null", so a null tag looks up a tag
        // literally named "null". Example: rock 'n' roll becomes rock ''n'' roll.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void setTaggedAlbums(String tag, ImmutableList<Album> albums) throws DbException {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            // Album rows are written before the tag is prepared, while the artist path does it the
            // other way round; both happen inside the same transaction.
            ALBUM_DB_UTIL.storeEntities(db, albums);
            int tagId = initializeTag(db, tag, Entity.Album);
            // With a null list the old links are still erased by initializeTag, so the tag ends up
            // with no albums.
            if (albums != null) {
                int position = 0;
                for (Album album : albums) {
                    // One ContentValues is reused, so it is cleared before each row to drop the
                    // previous row's keys.
                    values.clear();
                    values.put("tag", tagId);
                    values.put("entity_type", Entity.Album.dbValue);
                    values.put("entity", album.getId());
                    // Positions run 0, 1, 2, … in list order, which is what the readers sort on to
                    // give back the same order.
                    values.put("position", position++);
                    // CONFLICT_IGNORE skips a link row that breaks a constraint instead of failing
                    // the whole list.
                    DbUtils.insertWithOnConflict(db, "TaggedEntities", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            // Without this call, endTransaction rolls back, so an exception anywhere above leaves
            // the previous links and entity rows unchanged.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void setTaggedArtists(String tag, ImmutableList<Artist> artists) throws DbException {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            int tagId = initializeTag(db, tag, Entity.Artist);
            ARTIST_DB_UTIL.storeEntities(this.dbHelper.getWritableDatabase(), artists);
            if (artists != null) {
                int position = 0;
                for (Artist artist : artists) {
                    values.clear();
                    values.put("tag", tagId);
                    values.put("entity_type", Entity.Artist.dbValue);
                    values.put("entity", artist.getId());
                    values.put("position", position++);
                    DbUtils.insertWithOnConflict(db, "TaggedEntities", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void setTaggedPlaylists(String tag, ImmutableList<Playlist> playlists) throws DbException {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            int tagId = initializeTag(db, tag, Entity.Playlist);
            if (playlists != null) {
                int position = 0;
                for (Playlist playlist : playlists) {
                    values.clear();
                    // Playlist rows are written inline here rather than through PLAYLIST_DB_UTIL,
                    // and CONFLICT_REPLACE overwrites a conflicting existing row with these
                    // values.
                    values.put("playlist_id", playlist.getId());
                    values.put("title", playlist.getTitle());
                    values.put("tracks_count", playlist.getTrackCount());
                    values.put("length", playlist.getLength());
                    DbUtils.insertWithOnConflict(db, "Playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    values.clear();
                    values.put("tag", tagId);
                    values.put("entity_type", Entity.Playlist.dbValue);
                    values.put("entity", playlist.getId());
                    values.put("position", position++);
                    // Unlike the album and artist setters, a conflicting link is not skipped:
                    // CONFLICT_ABORT makes SQLite reject the statement.
                    DbUtils.insertWithOnConflict(db, "TaggedEntities", null, values, SQLiteDatabase.CONFLICT_ABORT);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ImmutableList<Genre> getGenreTags(Locale locale) throws DbException {
        GenreBuilder builder = new GenreBuilder();
        Cursor cursor = null;
        try {
            // The filter uses only the locale's language code, e.g. "de" for a German locale, so
            // all regional variants of a language share one genre list.
            String query = String.format("SELECT %s, %s, %s FROM %s JOIN %s ON %s=%s WHERE %s='%s' ORDER BY %s", "Tags.name", "GENRES.description", "GENRES.artist_id", "GENRES", "Tags", "GENRES.tag", "Tags.tag_id", "GENRES.locale", locale.getLanguage(), "GENRES.position");
            cursor = this.dbHelper.getReadableDatabase().rawQuery(query, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();


            List<Genre> tags = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                // The stored artist_id becomes an artist photo reference that stands for the
                // genre.
                PhotoObject photoObject = new BasicPhotoObject(PhotoType.Artist, cursor.getLong(2));
                tags.add(builder.tag(cursor.getString(0))
                        .description(cursor.getString(1))
                        .representativeEntity(photoObject)
                        .build());
                cursor.moveToNext();
            }
            return ImmutableList.copyOf(tags);
        } catch (BuilderException e) {
            throw new DbException(e);
        } finally {
           DbUtils.closeQuietly(cursor);
        }
    }

    @Override
    public void setGenreTags(Locale locale, ImmutableList<Genre> genres) throws DbException {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            // Deletes every genre row for this language before inserting, so the call replaces the
            // whole list for that language and leaves other languages alone.
            DbUtils.delete(db, "GENRES", String.format("%s=?", "GENRES.locale"), new String[] {String.valueOf(locale.getLanguage())});

            int position = 0;
            ContentValues values = new ContentValues();
            for (Genre genre : genres) {
                values.clear();
                // createTag inserts the tag if needed and returns its id in either case.
                values.put("tag", createTag(db, genre.getTag()));
                values.put("locale", locale.getLanguage());
                values.put("description", genre.getDescription());
                // The representative entity's id is stored as artist_id, which getGenreTags reads
                // back as an artist photo.
                values.put("artist_id", genre.getRepresentativeEntity().getId());
                values.put("position", position++);
                DbUtils.insertWithOnConflict(db, "GENRES", null, values, SQLiteDatabase.CONFLICT_ABORT);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the tag's id after deleting only this entity type's links for it, so album, artist
     * and playlist lists under the same tag are replaced independently.
     */
    private int initializeTag(SQLiteDatabase db, String tag, Entity entityType) throws DbException {
        int tagId = createTag(db, tag);

        // erase any previously stored results
        String whereClause = String.format("%s=? AND %s=?", "TaggedEntities.entity_type", "TaggedEntities.tag");
        DbUtils.delete(db, "TaggedEntities", whereClause, new String[] {String.valueOf(entityType.dbValue), String.valueOf(tagId)});

        return tagId;
    }

    /**
     * Insert-or-ignore followed by a lookup gives the id for both new and existing names.
     */
    private int createTag(SQLiteDatabase db, String tag) throws DbException {
        ContentValues values = new ContentValues();
        values.put("name", tag);
        DbUtils.insertWithOnConflict(db, "Tags", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        int tagId;
        Cursor cursor = null;
        try {
            String query = "Tags.name=?";
            // Looks the id up by name and limits the result to one row.
            cursor = db.query("Tags", new String[] {"Tags.tag_id"}, query, new String[] {tag}, null, null, null, "1");

            if (cursor.moveToFirst()) {
                tagId = cursor.getInt(0);
            } else {
                // An empty lookup ends in DbException, which also rolls back the caller's open
                // transaction.
                throw new DbException("Could not find freshly inserted tag");
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return tagId;
    }

}

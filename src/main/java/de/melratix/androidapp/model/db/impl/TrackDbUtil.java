/*
 * Persists tracks together with their artists, album artists and albums into the Artists, Albums,
 * Tracks and PlaylistTracks tables, and reads them back as immutable domain objects. storeEntities
 * writes the rows for a batch of tracks. storeContainerTracks first clears the rows belonging to a
 * playlist or album, then calls storeEntities, then writes playlist references. getEntities
 * rebuilds tracks from a four-way join. Every method works on a SQLiteDatabase supplied by the
 * caller.
 */
package de.melratix.androidapp.model.db.impl;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
import static android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
import static android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;

import domain.builders.AlbumBuilder;
import domain.builders.ArtistBuilder;
import domain.builders.TrackBuilder;
import domain.exceptions.BuilderException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;
import domain.models.TracksContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TrackDbUtil {

    /**
     * Artists and albums are gathered into hash sets first so that one shared by several tracks is
     * written once; the album's own artist is added too, since it can differ from the track artist
     * and the Albums row refers to it by id.
     */
    public void storeEntities(SQLiteDatabase database, ImmutableList<Track> tracks) throws DbException {
        Set<Album> albums = new HashSet<Album>();
        Set<Artist> artists = new HashSet<Artist>();
        for (Track track : tracks) {
            artists.add(track.getArtist());
            albums.add(track.getAlbum());
            Artist albumArtist = track.getAlbum().getArtist();
            artists.add(albumArtist);
        }
        // One ContentValues is reused for every row, so each loop clears it before filling it.
        ContentValues v = new ContentValues();
        // artists
        for (Artist artist : artists) {
            int albumCount = artist.getAlbumCount();
            v.clear();
            v.put("artist_id", artist.getId());
            v.put("name", artist.getName());
            v.put("album_count", albumCount);
            // An artist with a positive album count overwrites any stored row; with a count of 0
            // the insert is ignored when the row already exists, so the stored row and its
            // album_count are kept. Example: album_count 3 gives REPLACE, album_count 0 gives
            // IGNORE.
            int updateOrInsert = (albumCount > 0 ? CONFLICT_REPLACE : CONFLICT_IGNORE);
            DbUtils.insertWithOnConflict(database, "Artists", null, v, updateOrInsert);
        }
        // albums
        for (Album album : albums) {
            int trackCount = album.getTrackCount();
            int albumYear = album.getYear();
            int discCount = album.getDiscCount();
            v.clear();
            v.put("album_id", album.getId());
            v.put("title", album.getTitle());
            v.put("tracks_count", trackCount);
            v.put("disc_count", discCount);
            v.put("artist", album.getArtist().getId());
            v.put("year", albumYear);
            // Only an album with tracks, a positive year and more than one disc replaces a stored
            // row; otherwise an existing row is kept. Example: trackCount 12 and year 0 gives
            // IGNORE, as does any discCount of 1; discCount 2 with positive counts gives REPLACE.
            int updateOrInsert = (trackCount > 0 && albumYear > 0 && discCount > 1 ? CONFLICT_REPLACE : CONFLICT_IGNORE);
            DbUtils.insertWithOnConflict(database, "Albums", null, v, updateOrInsert);
        }
        // tracks
        for (Track track : tracks) {
            v.clear();
            v.put("track_id", track.getId());
            v.put("title", track.getTitle());
            v.put("length", track.getLength());
            v.put("album", track.getAlbum().getId());
            v.put("artist", track.getArtist().getId());
            v.put("album_position", track.getAlbumPosition());
            v.put("album_disc", track.getAlbumDisc());
            v.put("version", track.getVersion());
            v.put("quality", track.getQuality());
            // Tracks always replace, so the stored track row takes the latest title, length,
            // position, version and quality.
            DbUtils.insertWithOnConflict(database, "Tracks", null, v, CONFLICT_REPLACE);
        }
    }

    /**
     * whereAddition is appended verbatim after the last join, so it must carry its own keyword
     * such as WHERE or ORDER BY, or be empty. Because the joins are inner joins, a track whose
     * artist, album or album artist row is missing is left out. distinct adds DISTINCT so
     * identical rows collapse.
     */
    public ImmutableList<Track> getEntities(SQLiteDatabase database, String whereAddition, boolean distinct) throws DbException {
        // Column order fixes the cursor indices read below: 0-6 are track fields (title 1, length
        // 2, position 3, version 4, quality 5, disc 6), 7-9 the track artist, 10-14 the album,
        // 15-17 the album artist reached through the AlbumArtists alias of Artists.
        final String sql = String.format("SELECT %s %s, %s AS track_title, %s, %s, %s, %s ,%s, %s, %s, %s, %s, %s, %s, %s, %s, %s as album_artist_id, %s as album_artist_name, %s as album_artist_album_count" +
                " FROM %s JOIN %s ON %s=%s JOIN %s ON %s=%s" +
                " JOIN %s as %s ON %s=%s %s",
                distinct ? "DISTINCT" : "",
                "Tracks.track_id",
                "Tracks.title",
                "Tracks.length",
                "Tracks.album_position",
                "Tracks.version",
                "Tracks.quality",
                "Tracks.album_disc",
                "Artists.artist_id",
                "Artists.name",
                "Artists.album_count",
                "Albums.album_id",
                "Albums.title",
                "Albums.tracks_count",
                "Albums.year",
                "Albums.disc_count",
                "AlbumArtists.artist_id",
                "AlbumArtists.name",
                "AlbumArtists.album_count",
                "Tracks", "Artists", "Tracks.artist", "Artists.artist_id",
                "Albums", "Tracks.album", "Albums.album_id",
                "Artists", "AlbumArtists", "AlbumArtists.artist_id", "Albums.artist", whereAddition
        );
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            // An empty result returns an empty list; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return ImmutableList.of();
            }
            // The builders are created once and refilled for each row rather than allocated per
            // row.
            TrackBuilder trackBuilder = new TrackBuilder();
            ArtistBuilder artistBuilder = new ArtistBuilder();
            ArtistBuilder albumArtistBuilder = new ArtistBuilder();
            AlbumBuilder albumBuilder = new AlbumBuilder();
            List<Track> tracks = new ArrayList<Track>(cursor.getCount());

            // Each row yields one Track; both artists are built first because the album needs the
            // album artist and the track needs the artist and the album.
            while (!cursor.isAfterLast()) {
                trackBuilder.reset();
                artistBuilder.reset();
                albumBuilder.reset();
                // artist
                artistBuilder.id(cursor.getLong(7));
                artistBuilder.name(cursor.getString(8));
                artistBuilder.albumCount(cursor.getInt(9));
                Artist artist = artistBuilder.build();
                // album artist
                albumArtistBuilder.id(cursor.getLong(15));
                albumArtistBuilder.name(cursor.getString(16));
                albumArtistBuilder.albumCount(cursor.getInt(17));
                Artist albumArtist = albumArtistBuilder.build();
                // album
                albumBuilder.id(cursor.getLong(10));
                albumBuilder.title(cursor.getString(11));
                albumBuilder.trackCount(cursor.getInt(12));
                albumBuilder.year(cursor.getInt(13));
                albumBuilder.discCount(cursor.getInt(14));
                albumBuilder.artist(albumArtist);
                Album album = albumBuilder.build();
                // track
                trackBuilder.id(cursor.getLong(0));
                trackBuilder.title(cursor.getString(1));
                trackBuilder.length(cursor.getInt(2));
                trackBuilder.albumPosition(cursor.getInt(3));
                trackBuilder.artist(artist);
                trackBuilder.album(album);
                trackBuilder.version(cursor.getString(4));
                trackBuilder.quality(cursor.getString(5));
                trackBuilder.albumDisc(cursor.getInt(6));
                tracks.add(trackBuilder.build());

                // Advancing here ends the loop once the cursor passes the last row.
                cursor.moveToNext();
            }
            return ImmutableList.copyOf(tracks);
        } catch (BuilderException e) {
            // Builder validation failures are rethrown as DbException so callers handle one
            // exception type.
            throw new DbException(e);
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }

    public void storeContainerTracks(SQLiteDatabase database, TracksContainer container, ImmutableList<Track> tracks) throws DbException {
        // Old rows go first so entries absent from the new list do not linger: for a playlist only
        // its PlaylistTracks references are deleted, for an album its Tracks rows themselves;
        // other container types delete nothing.
        if (container.getContainerType() == TracksContainer.ContainerType.Playlist) {
            // delete old playlist tracks refs
            DbUtils.delete(database, "PlaylistTracks", String.format("%s=%d", "PlaylistTracks.playlist_id", container.getId()), null);
        } else if (container.getContainerType() == TracksContainer.ContainerType.Album) {
            // delete old album tracks
            DbUtils.delete(database, "Tracks", String.format("%s=%d", "Tracks.album", container.getId()), null);
        }
        // Tracks, artists and albums are written before the references that point at them.
        storeEntities(database, tracks);
        if (container.getContainerType() == TracksContainer.ContainerType.Playlist) {
            // tracks were stored, now store refs
            ContentValues refValues = new ContentValues();
            // Positions follow list order starting at 0; e.g. tracks [a, b, c] are stored at
            // positions 0, 1 and 2.
            int position = 0;
            for (Track track : tracks) {
                refValues.clear();
                refValues.put("track_id", track.getId());
                refValues.put("playlist_id", container.getId());
                refValues.put("position", position++);
                DbUtils.insertWithOnConflict(database, "PlaylistTracks", null, refValues, CONFLICT_NONE);
            }
        }
    }
}

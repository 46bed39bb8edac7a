/*
 * Track record identified by its id and Entity.Track, linking to its Artist and Album and holding
 * its title, length, album position and disc, version, play count and quality. It derives its
 * photo type, sort key, filter key and cache key from the title and id. It can also download its
 * album cover over HTTP on the calling thread.
 */
package domain.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.common.base.Objects;

import images.PhotoObject;
import images.PhotoType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Track extends EntityBase implements Favoriteable, PhotoObject {

	private static final String TAG = Track.class.getSimpleName();

	private final String title;
	private final int length;
	private final Artist artist;
	private final Album album;
	private final int albumPosition;
	private final int albumDisc;
	private final String version;
	private final int playingsCount;
    private final String quality;

	public Track(long _id, String _title, int _length, Artist _artist, Album _album, int _albumPosition, int _albumDisc,
				 String _version, int _playingsCount, String _quality) {
		super(_id, Entity.Track);
		title = _title;
		length = _length;
		artist = _artist;
		album = _album;
		albumPosition = _albumPosition;
		albumDisc = _albumDisc;
		version = _version;
		playingsCount = _playingsCount;
		quality = _quality;
	}

	@Override
	public PhotoType getPhotoType() {
		// The exact title "More Tracks..." marks a placeholder entry that gets the TrackMore
		// photo.
		return title.equals("More Tracks...") ? PhotoType.TrackMore : PhotoType.Track;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	public String getTitle() {
		return title;
	}

	public int getLength() {
		return length;
	}

	public Artist getArtist() {
		return artist;
	}

	public Album getAlbum() {
		return album;
	}

	public int getAlbumPosition() {
		return albumPosition;
	}

	public int getAlbumDisc() {
		return albumDisc;
	}

	public int getPlayingsCount() {
		return playingsCount;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return a string that can be used to reference this object in a cache
	 */
	public String getCacheKey() {
		// Gives, for example, "track_42" for id 42, the same format TrackUsage uses, so a track
		// and its usage share a key.
		return "track_" + getId();
	}

	@Override
	public String getSortString() {
		return title;
	}

	@Override
	public String getFilterableString() {
		return title;
	}

	@Override
	public String toString() {
		// Nests the artist and album strings, so the album's own artist is printed again;
		// playingsCount is left out.
		return Objects.toStringHelper(this)
				.add("id", id)
				.add("title", title)
				.add("length", length)
				.add("albumPosition", albumPosition)
				.add("albumDisc", albumDisc)
				.add("artist", artist)
				.add("album", album)
				.add("version", version)
                .add("quality", quality)
				.toString();
	}

    /**
     * These helpers dereference the album, or the artist, with no null check, so each needs that
     * link to be present.
     */
    public String getAlbumTitleName(){
        return getAlbum().getTitle();
    }

    public String getAlbumArtistName(){
        return getAlbum().getArtist().getName();
    }

    public String getArtistName(){
        return getArtist().getName();
    }

    /**
     * Blocks while it fetches the album cover image by HTTP, building the address from the album
     * id. It returns null if an IOException occurs, which is logged under TAG, or if BitmapFactory
     * cannot decode the data.
     */
    public Bitmap getAlbumArt() {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            URL aURL = new URL("http://www.musicservice.example/photos/albums/"+getAlbum().getId()+"/640.jpg");
            conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            try {
                bm = BitmapFactory.decodeStream(is);
            } finally {
                // The inner finally closes the stream even when decoding throws.
                is.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "getAlbumArt", e);
        }
        finally {
            // conn stays null when URL creation or openConnection fails, so the disconnect is
            // skipped then.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bm;
    }

    public String getQuality(){
        return quality;
    }
}

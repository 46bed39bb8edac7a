/*
 * Immutable album record identified by its id and Entity.Album through EntityBase, linking to its
 * Artist and holding length, track, disc and year figures. As a favoriteable, teasable track
 * container, it derives its photo type, description, sort key and filter key from the artist and
 * the title.
 */
package domain.models;

import com.google.common.base.Objects;

import images.PhotoObject;
import images.PhotoType;

public class Album extends EntityBase implements Favoriteable, Teasable, TracksContainer, PhotoObject {
	private final Artist artist;
	private final String title;
	private final int length;
	private final int trackCount;
	private final int year;
	private final int discCount;

	public Album(Artist _artist, String _title, long _id, int _length, int _trackCount, int _year, int _discCount) {
		super(_id, Entity.Album);
		artist = _artist;
		title = _title;
		length = _length;
		trackCount = _trackCount;
		year = _year;
		discCount = _discCount;
	}

	public Artist getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		// Joins the artist name and the title, so artist "Nina" with title "Blue" gives "Nina -
		// Blue"; a non-null artist is required.
		return String.format("%s - %s", artist.getName(), title);
	}

	public int getLength() {
		return length;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public int getYear() {
		return year;
	}

	public int getDiscCount() {
		return discCount;
	}

	@Override
	public PhotoType getPhotoType() {
		final PhotoType type;
		try{
			// An artist with an empty name marks a placeholder entry and selects AlbumMore; a null
			// artist raises the NullPointerException caught below, which falls back to Album.
			type = "".equals(artist.getName()) ? PhotoType.AlbumMore : PhotoType.Album;
		}catch (NullPointerException npe){
			return PhotoType.Album;
		}
		return type;
	}

	@Override
	public ContainerType getContainerType() {
		return ContainerType.Album;
	}
	
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("artist", artist)
				.add("title", title)
				.add("id", id)
				.add("length", length)
				.add("trackCount", trackCount)
				.add("discCount", discCount)
				.add("year", year)
				.toString();
	}

	/**
	 * Sorting and filtering both use only the title, so albums by different artists with the same
	 * title sort together.
	 */
	@Override
	public String getSortString() {
		return title;
	}

	@Override
	public String getFilterableString() {
		return title;
	}
}

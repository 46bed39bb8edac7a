/*
 * Artist record identified by its id and Entity.Artist, holding a name, an album count and a bio
 * URL. Its name drives the description, sort key, filter key and photo type.
 */
package domain.models;

import com.google.common.base.Objects;

import images.PhotoObject;
import images.PhotoType;

public class Artist extends EntityBase implements Favoriteable, PhotoObject {

	/**
	 * The only mutable field; renaming through setName leaves equality and hashing unchanged,
	 * because EntityBase fixes both from the id and type.
	 */
	private String name;
	private final String bioUrl;
	private final int albumCount;

	public Artist(long _id, String _name, int _albumCount, String _bioUrl) {
		super(_id, Entity.Artist);
		name = _name;
		bioUrl = _bioUrl;
		albumCount = _albumCount;
	}

	@Override
	public PhotoType getPhotoType() {
		// The exact label "More Artists..." marks a placeholder entry that gets the ArtistMore
		// photo.
		return name.equals("More Artists...") ? PhotoType.ArtistMore : PhotoType.Artist;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public int getAlbumCount() {
		return albumCount;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("id", id)
				.add("name", name)
				.add("bioUrl", bioUrl)
				.add("albumCount", albumCount)
				.toString();
	}

	@Override
	public String getSortString() {
		return name;
	}

	@Override
	public String getFilterableString() {
		return name;
	}

    public void setName(String _name) {
        name = _name;
    }
}

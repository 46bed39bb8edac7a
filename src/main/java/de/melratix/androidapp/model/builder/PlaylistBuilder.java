package de.melratix.androidapp.model.builder;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.Playlist;

import domain.builders.AbstractBuilder;
import domain.exceptions.BuilderException;
import domain.models.Track;

/**
 * Builds playlist objects.
 * @see Playlist
 */
public class PlaylistBuilder extends AbstractBuilder<Playlist> {

	private String title;
	private long id;
	private int trackCount;
	private int length;
	private String username;

	/**
	 * Constructor.
	 */
	public PlaylistBuilder() {
		// Starts from the reset() values, so an untouched builder has id 0, trackCount 0 and
		// length -1.
		this.reset();
	}

	/**
	 * Copy-Constructor
	 * @param copyFrom The playlist to copy values from
	 */
	public PlaylistBuilder(Playlist copyFrom) {
		// Copies all five fields, so no reset is needed here.
		this.title = copyFrom.getTitle();
		this.id = copyFrom.getId();
		this.length = copyFrom.getLength();
		this.trackCount = copyFrom.getTrackCount();
		this.username = copyFrom.getUsername();
	}

	public void reset() {
		this.title = null;
		this.id = 0;
		this.trackCount = 0;
		this.length = -1;
		this.username = null;
	}

	/**
	 * Only the title is required; id, trackCount, length and username keep whatever was set or
	 * reset.
	 */
	@Override
	protected String validate() {
		return this.title == null ? "Title must not be null" : null;
	}

	/**
	 * Sets the playlist title.
	 * @param title The title.
	 */
	public PlaylistBuilder title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Sets the playlist username.
	 * @param username The username.
	 */
	public PlaylistBuilder username(String username) {
		this.username = username;
		return this;
	}

	/**
	 * Sets the playlist id.
	 * @param id The id.
	 */
	public PlaylistBuilder id(long id) {
		this.id = id;
		return this;
	}

	/**
	 * Sets the playlist track count.
	 * @param trackCount The track count.
	 */
	public PlaylistBuilder trackCount(int trackCount) {
		this.trackCount = trackCount;
		return this;
	}

	/**
	 * Sets the exact playlist length.
	 * @param length The length.
	 */
	public PlaylistBuilder length(int length) {
		this.length = length;
		return this;
	}
	
	/**
	 * Sums up all track lengths to get the playlist length and counts the playlist track count.
	 * @param tracks The track list of this playlist.
	 */
	public PlaylistBuilder trackCountAndLengthFromTracks(ImmutableList<Track> tracks) {
		// Overwrites both trackCount and length, whatever was set before. For example, tracks with
		// lengths 180 and 240 give a trackCount of 2 and a length of 420; an empty list gives 0
		// and 0. The sum is held in an int and wraps past Integer.MAX_VALUE.
		this.trackCount = tracks.size();
		int calculated = 0;
		for(Track i : tracks) {
			calculated += i.getLength();
		}
		this.length = calculated;
		return this;
	}

	public Playlist build() throws BuilderException {
		this.performValidation();
		return new Playlist(this.id, this.title, this.trackCount, this.length, this.username);
	}

}

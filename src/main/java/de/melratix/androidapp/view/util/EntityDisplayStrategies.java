/*
 * Supplies fixed, shared instances of EntityAdapter.EntityDisplayStrategy that turn albums,
 * artists, fans, tracks and playlists into the text of a two-row list entry. They also set flags
 * such as showPhoto, showRank and supportsTrackTokens. Each strategy is a single anonymous object
 * held in a static final field, so every adapter given one calls the same object as it binds rows.
 * Row text comes from the entity's getters and, for counts, from the songs plural resource. The
 * two artist chart track strategies also turn a play count into a progress value out of 100; the
 * first of them keeps mutable fields, so its results depend on the calls made before.
 */
package de.melratix.androidapp.view.util;

import android.content.res.Resources;
import android.os.Build;

import com.google.common.base.Strings;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.ProfileChartsFragment;
import de.melratix.androidapp.view.adapter.EntityAdapter;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Fan;
import domain.models.Track;

public final class EntityDisplayStrategies {
	/**
	 * Private so the class serves only as a holder for the static strategies.
	 */
	private EntityDisplayStrategies() {
	}

	/**
	 * Album entry with the year added to the title when it is known, and the artist plus song
	 * count below.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Album> ALBUM_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Album>() {
		@Override
		public String getFirstRow(final Resources res, final Album album, final int position) {
			final int year = album.getYear();
			// A year of 0 or below counts as unknown and shows the bare title; otherwise the year
			// follows in parentheses, as "Title (year)".
			return year > 0 ? String.format("%s (%d)", album.getTitle(), year) : album.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Album album) {
			final int trackCount = album.getTrackCount();
			// With a positive track count the row reads "artist, <songs text>", where
			// getQuantityString picks the plural form for that count, so 3 gives the form for 3.
			// With 0 or fewer tracks only the artist name shows.
			return trackCount > 0 ? String.format("%s, %s", album.getArtist().getName(), res.getQuantityString(R.plurals.songs, trackCount, trackCount))
					: album.getArtist().getName();
		}
	};

	/**
	 * Album entry without the artist name: the title stands alone in the first row, and the year
	 * and song count go below.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Album> ARTIST_ALBUM_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Album>() {
		@Override
		public String getFirstRow(final Resources res, final Album album, final int position) {
			return album.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Album album) {
			final int year = album.getYear();
			final int trackCount = album.getTrackCount();

			// Year and count are joined by ", " only when both are positive. Otherwise the year
			// alone, the count alone or an empty string results; year 0 with 5 tracks gives just
			// the plural text for 5.
			final StringBuilder builder = new StringBuilder();
			if (year > 0) {
				builder.append(year);
				if (trackCount > 0) {
					builder.append(", ");
				}
			}
			if (trackCount > 0) {
				builder.append(res.getQuantityString(R.plurals.songs, trackCount, trackCount));
			}

			return builder.toString();
		}
	};

	/**
	 * Artist entry with a single row; hasSecondRow is overridden to report that no second line is
	 * shown.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Artist> ARTIST_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Artist>() {
		@Override
		public String getFirstRow(final Resources res, final Artist artist, final int position) {
			// suggestion entries carry a marker suffix
			String nameWithoutSearch = artist.getName();
			// contains and indexOf look for the same marker, so indexOf is never -1 inside this
			// branch.
			if (artist.getName().contains("_MelratixSuggestion")) {
				// Everything from the marker on is dropped, so "Foo_MelratixSuggestion"
				// shows as "Foo".
				nameWithoutSearch = artist.getName().substring(0, artist.getName().indexOf("_MelratixSuggestion"));
			}
			return nameWithoutSearch;
		}

		@Override
		public boolean hasSecondRow() {
			return false;
		}
	};

	/**
	 * Fan entry with the username on top, the full name below, and a photo.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<domain.models.Fan> FAN_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Fan>() {

		@Override
		public String getFirstRow(Resources res, domain.models.Fan fan, int position) {
			return fan.getFanUsername();
		}

		@Override
		public String getSecondRow(Resources res, Fan fan) {
			// Both names are compared with the literal text "null", not with a null reference. If
			// either one equals it, the second row is empty rather than showing half a name.
			// equals is called on the returned values, so both getters must return non-null.
			if (!fan.getFanFirstname().equals("null") && !fan.getFanLastname().equals("null")) {
				return fan.getFanFirstname() + " " + fan.getFanLastname();
			}
			else {
				return "";
			}
		}

		@Override
		public boolean showPhoto() {
			return true;
		}
	};

	/**
	 * Friend request entry: the username on top, and below either the sender's comment or a
	 * generated invitation line.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<domain.models.Fan> FRIEND_REQUEST_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Fan>() {

		@Override
		public String getFirstRow(Resources res, domain.models.Fan fan, int position) {
			return fan.getFanUsername();
		}

		@Override
		public String getSecondRow(Resources res, Fan fan) {
			// A non-null comment always wins, even an empty one. Only when it is null is text
			// built: from the full name if neither part is the text "null", otherwise as
			// "<username> wants to be friends.".
			if (fan.getFanComment() == null) {
				if (!fan.getFanFirstname().equals("null") && !fan.getFanLastname().equals("null")) {
					return fan.getFanFirstname() + " " + fan.getFanLastname() + " wants to be friends.";
				}
				else {
					return fan.getFanUsername() + " wants to be friends.";
				}
			}
			else {
				return fan.getFanComment();
			}
		}

		@Override
		public boolean showPhoto() {
			return true;
		}
	};

	/**
	 * Track entry with the artist below, no photo and track tokens enabled; isTest is also
	 * overridden to true.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> TRACK_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			// A non-empty version is added in parentheses, so title "Song" with version "Live"
			// shows "Song (Live)"; a null or empty version leaves the title alone. Every track
			// strategy in this class builds its first row this way.
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return false;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}

		@Override
		public boolean isTest() {
			return true;
		}
	};

	/**
	 * Same rows and flags as TRACK_DISPLAY_STRATEGY, except that isTest is not overridden.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> SEARCH_RESULTS_TRACK_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return false;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}
	};

	/**
	 * Rows and overridden flags match TRACK_DISPLAY_STRATEGY, including isTest.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> DOWNLOAD_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return false;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}

		@Override
		public boolean isTest() {
			return true;
		}
	};

	/**
	 * Track entry whose second row shows the track's album title instead of its artist, so
	 * getAlbum must return non-null.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> ARTIST_TRACKS_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();

		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getAlbum().getTitle();
		}

		@Override
		public boolean showPhoto() {
			return false;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}
	};

	/**
	 * Chart track entry with photo and rank enabled, and isTest overridden to true.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> CHART_TRACKS_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();

		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return true;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}

		@Override
		public boolean showRank() {
			return true;
		}

		@Override
		public boolean isTest() {
			return true;
		}
	};

	/**
	 * Chart track entry with a photo but without the showRank or isTest overrides.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> CHART_TRACKS_DISPLAY_STRATEGY2 = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();

		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return true;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}
	};

	/**
	 * Chart entry that also reports each track's play count as a percentage of a reference count
	 * kept in this object's fields. Because this is one static instance, that state is shared by
	 * every list that uses it.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> ARTIST_CHART_TRACKS_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		// Reference play count; -1 means none has been set yet.
		int maxValue = -1;
		// Artist whose tracks set maxValue; a track by a different artist resets the reference.
		long artistID = -1;

		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();

		}

		@Override
		public int getProgress(Track e) {
			// A play count of -1 gives 0. Otherwise the count is divided by the current maxValue
			// and truncated, so 50 of 200 gives 25 and 199 of 200 gives 99. maxValue is set only
			// in getMaxProgress, so that call must come first for the result to mean anything.
			if (e.getPlayingsCount() != -1) {
				double percent = ((double) e.getPlayingsCount() / (double) maxValue) * 100;
				return (int) percent;
			}
			else {
				return 0;
			}
		}

		// the highest play count seen for an artist sets the reference play count
		@Override
		public int getMaxProgress(Track e) {
			// The first call, or a track with a higher count, sets the reference from the given track.
			if (maxValue == -1 || e.getPlayingsCount() > maxValue) {
				maxValue = e.getPlayingsCount();
				artistID = e.getArtist().getId();
			}
			// Runs after the first check, so a track by a new artist always replaces the
			// reference, even when its count is lower: after artist 7 at 120, a track by artist 9
			// at 40 sets maxValue to 40 and artistID to 9.
			if (artistID != e.getArtist().getId()) {
				maxValue = e.getPlayingsCount();
				artistID = e.getArtist().getId();
			}
			// The maximum is fixed at 100 because getProgress already returns a percentage.
			return 100;
		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return true;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}

		@Override
		public boolean showProgressCount() {
			return true;
		}

		@Override
		public boolean showRank() {
			return true;
		}
	};

	/**
	 * Chart entry whose progress is the track's play count as a percentage of
	 * ProfileChartsFragment.total rather than of a per-artist maximum.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> ARTIST_CHART_TRACKS_DISPLAY_STRATEGY2 = new EntityAdapter.EntityDisplayStrategy<Track>() {
		int maxValue = -1;

		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();

		}

		@Override
		public int getProgress(Track e) {
			if (e.getPlayingsCount() != -1) {
				// A count of 100 with a total of 400 gives 25; a count of -1 gives 0 without
				// dividing.
				double percent = ((double) e.getPlayingsCount() / (double) ProfileChartsFragment.total) * 100;
				return (int) percent;
			}
			else {
				return 0;
			}
		}

		@Override
		public int getMaxProgress(Track e) {

			// Fixed at 100 to match the percentage from getProgress.
			return 100;
		}

		@Override
		public String getSecondRow(final Resources res, final Track track) {
			return track.getArtist().getName();
		}

		@Override
		public boolean showPhoto() {
			return true;
		}

		@Override
		public boolean supportsTrackTokens() {
			return true;
		}

		@Override
		public boolean showProgressCount() {
			return true;
		}

		@Override
		public boolean showRank() {
			return true;
		}
	};

	/**
	 * Playlist entry with the title on top and the song count and duration below.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Playlist> PLAYLIST_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Playlist>() {

		@Override
		public String getFirstRow(final Resources res, final Playlist playlist, final int position) {
			return playlist.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Playlist playlist) {
			// The row is the songs plural text for the track count, then ", ", then the length as
			// formatted by ViewUtils.formatDurationForEntity. Unlike the album strategies, a count
			// of 0 is still shown.
			return res.getQuantityString(R.plurals.songs, playlist.getTrackCount(), playlist.getTrackCount()) + ", "
					+ ViewUtils.formatDurationForEntity(playlist.getLength(), res);
		}

		@Override
		public boolean showPhoto() {
			// A photo is shown only on API level 12 and above.
			if (Build.VERSION.SDK_INT > 11) {
				return true;
			}
			else {
				return false;
			}
		}
	};

	/**
	 * Playlist entry with only the song count below the title and no showPhoto override.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Playlist> NO_INDICATOR_PLAYLIST_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Playlist>() {

		@Override
		public String getFirstRow(final Resources res, final Playlist playlist, final int position) {
			return playlist.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Playlist playlist) {
			return res.getQuantityString(R.plurals.songs, playlist.getTrackCount(), playlist.getTrackCount());
		}
	};
}

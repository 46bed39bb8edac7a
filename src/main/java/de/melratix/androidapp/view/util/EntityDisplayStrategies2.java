/*
 * Supplies shared, static display strategies that turn albums, artists, tracks and playlists into
 * the two text rows of a list entry, plus flags for photo, rank, progress and track tokens. All of
 * them except PLAYLIST_DISPLAY_STRATEGY implement EntityAdapter.EntityDisplayStrategy. That one
 * implements EntityAdapter2.EntityDisplayStrategy, so it only fits that adapter type. Row text is
 * built from the entity's getters and the songs plural resource.
 * ARTIST_CHART_TRACKS_DISPLAY_STRATEGY keeps a reference play count in its fields, so its progress
 * depends on the order of earlier calls.
 */
package de.melratix.androidapp.view.util;

import android.content.res.Resources;

import com.google.common.base.Strings;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.adapter.EntityAdapter2;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;

public final class EntityDisplayStrategies2 {
	/**
	 * Private so the class only holds constants.
	 */
	private EntityDisplayStrategies2() {
	}

	public static final EntityAdapter.EntityDisplayStrategy<Album> ALBUM_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Album>() {
		@Override
		public String getFirstRow(final Resources res, final Album album, final int position) {
			final int year = album.getYear();
			// A year above 0 follows the title in parentheses; 0 or less shows the title alone.
			return year > 0 ? String.format("%s (%d)", album.getTitle(), year) : album.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Album album) {
			final int trackCount = album.getTrackCount();
			// A positive track count adds ", " and the songs plural text after the artist name;
			// otherwise only the name shows.
			return trackCount > 0 ? String.format("%s, %s", album.getArtist().getName(), res.getQuantityString(R.plurals.songs, trackCount, trackCount))
					: album.getArtist().getName();
		}
	};

	public static final EntityAdapter.EntityDisplayStrategy<Album> ARTIST_ALBUM_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Album>() {
		@Override
		public String getFirstRow(final Resources res, final Album album, final int position) {
			return album.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Album album) {
			final int year = album.getYear();
			final int trackCount = album.getTrackCount();

			// Year and song text are joined by ", " only when both are positive, so year 0 with 4
			// tracks gives just the plural text, and both 0 give an empty string.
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
	 * Single-row artist entry that shows the name exactly as getName returns it.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Artist> ARTIST_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Artist>() {
		@Override
		public String getFirstRow(final Resources res, final Artist artist, final int position) {
			return artist.getName();
		}

		@Override
		public boolean hasSecondRow() {
			return false;
		}
	};

	public static final EntityAdapter.EntityDisplayStrategy<Track> TRACK_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			// A non-null, non-empty version is added in parentheses, as in "Song (Live)"; every
			// track strategy here builds its first row this way.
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
	};

	/**
	 * The second row is the album title, not the artist, so getAlbum must return non-null.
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
	 * Chart entry with photo and rank enabled.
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
	};

	/**
	 * One pair of mutable fields is shared by every list that uses this static instance.
	 */
	public static final EntityAdapter.EntityDisplayStrategy<Track> ARTIST_CHART_TRACKS_DISPLAY_STRATEGY = new EntityAdapter.EntityDisplayStrategy<Track>() {
		// Reference play count; -1 until getMaxProgress first runs.
		int maxValue = -1;
		long artistID = -1;

		@Override
		public String getFirstRow(final Resources res, final Track track, final int position) {
			return !Strings.isNullOrEmpty(track.getVersion()) ? String.format("%s (%s)", track.getTitle(), track.getVersion()) : track.getTitle();

		}

		@Override
		public int getProgress(Track e) {
			// A count of -1 gives 0. Otherwise the count is divided by maxValue, multiplied by 100
			// and truncated, so 30 of 120 gives 25. maxValue comes from getMaxProgress, so that
			// must be called first.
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
			// Checked after the update above, so a track by another artist resets the reference to
			// its own count, even a lower one: after artist 3 at 90, artist 5 at 20 sets maxValue
			// to 20.
			if (artistID != e.getArtist().getId()) {
				maxValue = e.getPlayingsCount();
				artistID = e.getArtist().getId();
			}
			// Always 100, the scale getProgress uses.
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
	 * The second row joins the songs plural text and the formatted length with ", ".
	 */
	public static final EntityAdapter2.EntityDisplayStrategy<Playlist> PLAYLIST_DISPLAY_STRATEGY = new EntityAdapter2.EntityDisplayStrategy<Playlist>() {

		@Override
		public String getFirstRow(final Resources res, final Playlist playlist, final int position) {
			return playlist.getTitle();
		}

		@Override
		public String getSecondRow(final Resources res, final Playlist playlist) {
			return res.getQuantityString(R.plurals.songs, playlist.getTrackCount(), playlist.getTrackCount()) + ", "
					+ ViewUtils.formatDurationForEntity(playlist.getLength(), res);
		}
	};

	/**
	 * Shows only the songs plural text below the title.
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

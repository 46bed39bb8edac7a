/*
 * Opens the app's screens inside a MelratixBaseActivity2. Each screen is a fragment built with a
 * Bundle of string-keyed arguments and swapped into R.id.fragment_container by show (animated) or
 * showNoTransition (plain). Most public entry points first clear the SidebarActivity's current
 * entity, then either switch on the entity type or call a private helper. Each helper closes the
 * sidebar if it is visible, sets the sidebar entity to the album, artist or playlist being shown
 * (or to null for profile screens), and fills the Bundle. A few screens get extra input through
 * static fields on their target classes, and those fields are set before the transaction is
 * committed.
 */
package de.melratix.androidapp.view.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.ProfileChartsFragment;
import de.melratix.androidapp.view.activity.AdvancedSearchActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.AccountDetailsFragment;
import de.melratix.androidapp.view.fragment.AlbumHeaderFragment;
import de.melratix.androidapp.view.fragment.AlbumsFragment;
import de.melratix.androidapp.view.fragment.ArtistHeaderFragment;
import de.melratix.androidapp.view.fragment.ArtistsFragment;
import de.melratix.androidapp.view.fragment.DashboardFragment;
import de.melratix.androidapp.view.fragment.DeviceManagementFragment;
import de.melratix.androidapp.view.fragment.FanListFragment;
import de.melratix.androidapp.view.fragment.FanListFragment2;
import de.melratix.androidapp.view.fragment.FavouriteAlbumsFragment;
import de.melratix.androidapp.view.fragment.FavouriteArtistsFragment;
import de.melratix.androidapp.view.fragment.FavouriteTracksFragment;
import de.melratix.androidapp.view.fragment.FavouritesFragment;
import de.melratix.androidapp.view.fragment.MessageBoardFragment;
import de.melratix.androidapp.view.fragment.MyPlaylistsFragment;
import de.melratix.androidapp.view.fragment.PlaylistHeaderFragment;
import de.melratix.androidapp.view.fragment.ProfilePlayHistoryFragment;
import de.melratix.androidapp.view.fragment.ProfilesHeaderFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import de.melratix.androidapp.view.fragment.settings.UserSettingsFragment;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;

import javax.inject.Inject;

public final class EntityViewLauncher {
	private static final String TAG = EntityViewLauncher.class.getSimpleName();

	@Inject
	MelratixApi api;

	/**
	 * The private constructor stops callers outside the class from creating an instance; every
	 * navigation method is static and takes the activity as its first argument.
	 */
	private EntityViewLauncher() {
	}

	/**
	 * Clears the sidebar entity and delegates with allTracks set to false. The four-argument
	 * overload clears it again, so the result matches a direct call to that overload.
	 */
	public static void view2(MelratixBaseActivity2 activity, EntityObject entity, Track track) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		view2(activity, entity, false, track);
	}

	/**
	 * Only an Album entity leads to a screen here: viewTrack opens the album's track list with the
	 * given track highlighted. Any other entity type leaves the switch with nothing shown,
	 * although the sidebar entity has already been cleared. A null entity throws
	 * NullPointerException at getEntityType.
	 */
	public static void view2(MelratixBaseActivity2 activity, EntityObject entity, boolean allTracks, Track track) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		switch (entity.getEntityType()) {
			case Album:
				viewTrack(activity, (Album) entity, track);
				break;


		}
	}

	/**
	 * Dispatches on the type the entity reports, then casts to the matching class. getEntityType
	 * must therefore agree with the runtime class, or the cast throws ClassCastException. These
	 * targets are the profile-less overloads, so no CurrentProfileParam reaches the fragment.
	 * Entity types other than Album, Artist and Playlist show nothing.
	 */
	public static void view(MelratixBaseActivity2 activity, EntityObject entity) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		switch (entity.getEntityType()) {
			case Album:
				viewAlbum(activity, (Album) entity);
				break;
			case Artist:
				viewArtist(activity, (Artist) entity);
				break;
			case Playlist:
				viewPlaylist(activity, (Playlist) entity);
				break;
		}
	}

	/**
	 * Same dispatch as the two-argument view, but each target also puts currentProfile into the
	 * Bundle under CurrentProfileParam.
	 */
	public static void view(MelratixBaseActivity2 activity, EntityObject entity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		switch (entity.getEntityType()) {
			case Album:
				viewAlbum(activity, (Album) entity, currentProfile);
				break;
			case Artist:
				viewArtist(activity, (Artist) entity, currentProfile);
				break;
			case Playlist:
				viewPlaylist(activity, (Playlist) entity, currentProfile);
				break;
		}
	}

	/**
	 * The sidebar entity is cleared before the type check. A non-artist entity therefore throws
	 * IllegalArgumentException with the sidebar already reset. For an artist, viewACharts then
	 * sets the sidebar entity back to that artist.
	 */
	public static void viewArtistCharts(MelratixBaseActivity2 activity, EntityObject entity,
										CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		switch (entity.getEntityType()) {


			case Artist:
				viewACharts(activity, (Artist) entity, currentProfile);
				break;

			default:
				throw new IllegalArgumentException("Only Artists can be viewed");

		}
	}

	/**
	 * Clears the sidebar entity here, and viewCharts clears it again after closing the sidebar;
	 * charts for the profile have no sidebar entity.
	 */
	public static void viewMyCharts(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}


		viewCharts(activity, currentProfile);
	}

	public static void viewPlayHistory(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}


		viewThePlayHistory(activity, currentProfile);
	}

	/**
	 * Accepts only Artist entities, like viewArtistCharts. Any other type throws after the sidebar
	 * entity has been cleared.
	 */
	public static void viewArtistFans(MelratixBaseActivity2 activity, EntityObject entity,
									  CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		switch (entity.getEntityType()) {
			case Artist:
				viewAFans(activity, (Artist) entity, currentProfile);
				break;
			default:
				throw new IllegalArgumentException("Only Artists can be viewed");

		}
	}

	/**
	 * This method and the four below it (favourite albums, songs, friends, playlists) share one
	 * shape: clear the sidebar entity, then hand off to a private helper that builds the fragment.
	 */
	public static void viewFavouriteArtists(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		viewFavArtists(activity, currentProfile);
	}

	public static void viewFavouriteAlbums(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		viewFavAlbums(activity, currentProfile);
	}

	public static void viewFavouriteSongs(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		viewFavSongs(activity, currentProfile);
	}

	public static void viewFriends(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		viewMyFriends(activity, currentProfile);
	}

	public static void viewPlaylists(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		viewMyPlaylists(activity, currentProfile);
	}

	/**
	 * Unlike the private helpers, this method sets the sidebar entity to null but never checks
	 * isSidebarVisible or closes the sidebar. An open sidebar stays open while the dashboard
	 * replaces the content.
	 */
	public static void viewDashboard(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			sidebarActivity.setEntity(null);
		}

		// The constructor argument is only an initial capacity hint; five entries go in here, and
		// a Bundle grows if more are put.
		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", DashboardFragment.TrackListMode.Fan);
		args.putString("TitleParam", "Dashboard");
		// Storing null still creates the key. containsKey("ArtistParam") is true while
		// getSerializable returns null.
		args.putSerializable("ArtistParam", null);
		// The header is passed as the class name String. String is Serializable, so
		// putSerializable accepts it, and the receiving fragment gets a name rather than an
		// instance.
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		// Fragment.instantiate creates the class through its public no-argument constructor and
		// attaches args as its arguments.
		Fragment frag = Fragment.instantiate(activity, DashboardFragment.class.getName(), args);
		showNoTransition(activity, frag);
	}

	public static void viewAdvancedSearch(MelratixBaseActivity2 activity) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}
		// The search screen's mode is a static field reset to 0 before the fragment is created.
		// This overload leaves friendtest at whatever value it already holds.
		AdvancedSearchActivity.SearchType = 0;
		// AdvancedSearchActivity is instantiated here as a Fragment with no Bundle, so the
		// fragment has no arguments at all.
		final Fragment frag = Fragment.instantiate(activity, AdvancedSearchActivity.class.getName());
		show(activity, frag);
	}

	public static void viewAdvancedSearch2(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}
		// Same static SearchType reset as viewAdvancedSearch. This variant also sets friendtest to
		// 1 and passes the profile, because static fields and the Bundle together carry its input.
		AdvancedSearchActivity.SearchType = 0;
		AdvancedSearchActivity.friendtest = 1;

		Bundle args = new Bundle(1);
		args.putSerializable("CurrentProfileParam", currentProfile);

		final Fragment frag = Fragment.instantiate(activity, AdvancedSearchActivity.class.getName(), args);
		show(activity, frag);
	}

	/**
	 * The favourites screen gets a title, the profile and the profile header, but no ModeParam
	 * key.
	 */
	public static void viewFavourites(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putString("TitleParam", "Favourites");
		args.putSerializable("CurrentProfileParam", currentProfile);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());

		Fragment frag = Fragment.instantiate(activity, FavouritesFragment.class.getName(), args);
		showNoTransition(activity, frag);
	}

	public static void viewSettings(MelratixBaseActivity2 activity) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		// The Bundle is empty, so the fragment receives non-null arguments with no entries.
		Bundle args = new Bundle(7);

		Fragment frag = Fragment.instantiate(activity, AccountDetailsFragment.class.getName(), args);
		showNoTransition(activity, frag);
	}

	public static void viewUserSettings(MelratixBaseActivity2 activity) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		Bundle args = new Bundle(7);

		Fragment frag = Fragment.instantiate(activity, UserSettingsFragment.class.getName(), args);
		showNoTransition(activity, frag);
	}


	/**
	 * The api reaches the fragment through a static field rather than the Bundle. The field is
	 * assigned after instantiate but before commit, and commit only schedules the transaction, so
	 * the field is already set when the fragment's lifecycle runs.
	 */
	public static void viewDeviceManagement(MelratixBaseActivity2 activity, MelratixApi api) {
		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		Bundle args = new Bundle(7);

		Fragment frag = Fragment.instantiate(activity, DeviceManagementFragment.class.getName(), args);
		// The static field is shared by every DeviceManagementFragment, and each call here
		// overwrites it.
		DeviceManagementFragment.api = api;
		showNoTransition(activity, frag);
	}

	/**
	 * Reached from viewArtistCharts, which has just set the sidebar entity to null. This helper
	 * closes a visible sidebar and then makes the artist the sidebar entity.
	 */
	private static void viewACharts(MelratixBaseActivity2 activity, Artist artist, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(artist);
		}


		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.ArtistCharts);
		args.putString("TitleParam", artist.getName());
		args.putSerializable("ArtistParam", artist);
		// ChartsParam true and SimilarParam false separate this charts list from the
		// similar-artists screen, which uses the opposite pair.
		args.putBoolean("ChartsParam", true);
		args.putBoolean("SimilarParam", false);
		// A second put under ArtistParam replaces the first entry with the same artist, so the
		// Bundle still holds one ArtistParam.
		args.putSerializable("ArtistParam", artist);
		args.putSerializable("HeaderParam", ArtistHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Profile charts use ProfileChartsFragment with its own MyCharts mode and the profile header,
	 * and keep the sidebar entity null.
	 */
	private static void viewCharts(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", ProfileChartsFragment.TrackListMode.MyCharts);
		args.putString("TitleParam", "Charts");
		args.putSerializable("ArtistParam", null);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, ProfileChartsFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Same build-up as viewCharts, with ProfilePlayHistoryFragment, PlayHistory mode and the title
	 * "Play History".
	 */
	private static void viewThePlayHistory(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", ProfilePlayHistoryFragment.TrackListMode.PlayHistory);
		args.putString("TitleParam", "Play History");
		args.putSerializable("ArtistParam", null);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, ProfilePlayHistoryFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Fan list for one artist: FanListFragment2 in Fan mode, with the artist header, FansParam
	 * true and SimilarParam false. The artist becomes the sidebar entity after a visible sidebar
	 * is closed.
	 */
	private static void viewAFans(MelratixBaseActivity2 activity, Artist artist, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(artist);
		}


		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", FanListFragment2.TrackListMode.Fan);
		args.putString("TitleParam", artist.getName());
		args.putSerializable("ArtistParam", artist);
		args.putSerializable("CurrentProfileParam", currentProfile);
		args.putBoolean("FansParam", true);
		args.putBoolean("SimilarParam", false);
		// This put replaces the ArtistParam written above with the same artist.
		args.putSerializable("ArtistParam", artist);
		args.putSerializable("HeaderParam", ArtistHeaderFragment.class.getName());

		Fragment frag = Fragment.instantiate(activity, FanListFragment2.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Friends reuse FanListFragment, the profile-level fan list, in Friend mode rather than the
	 * artist-level FanListFragment2.
	 */
	private static void viewMyFriends(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", FanListFragment.TrackListMode.Friend);
		args.putString("TitleParam", "Friends");
		args.putSerializable("ArtistParam", null);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, FanListFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * This public entry point does the sidebar work itself: it closes a visible sidebar and clears
	 * the entity with no separate wrapper. The screen is titled "Requests" and uses
	 * MessageBoardFragment in Friend mode.
	 */
	public static void viewMessageBoard(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", MessageBoardFragment.TrackListMode.Friend);
		args.putString("TitleParam", "Requests");
		args.putSerializable("ArtistParam", null);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, MessageBoardFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Favourite artists use FavouriteArtistsFragment.ArtistListMode.Mine, and unlike the
	 * track-based helpers they write no ArtistParam key.
	 */
	private static void viewFavArtists(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putString("TitleParam", "Favourite Artists");
		args.putSerializable("ModeParam", FavouriteArtistsFragment.ArtistListMode.Mine);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, FavouriteArtistsFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Favourite albums use FavouriteAlbumsFragment.Mode.MyFavAlbums and, like favourite artists,
	 * write no ArtistParam key.
	 */
	private static void viewFavAlbums(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {


		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putString("TitleParam", "Favourite Albums");
		args.putSerializable("ModeParam", FavouriteAlbumsFragment.Mode.MyFavAlbums);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, FavouriteAlbumsFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Favourite tracks follow the track-list pattern, including an ArtistParam key holding null.
	 */
	private static void viewFavSongs(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {


		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", FavouriteTracksFragment.TrackListMode.MyFavSongs);
		args.putString("TitleParam", "Favourite Tracks");
		args.putSerializable("ArtistParam", null);
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, FavouriteTracksFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * The playlists screen receives only a title, the profile header and the profile, with no
	 * ModeParam.
	 */
	private static void viewMyPlaylists(MelratixBaseActivity2 activity, CurrentProfile currentProfile) {


		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(null);
		}

		Bundle args = new Bundle(7);
		args.putString("TitleParam", "Playlists");
		args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		Fragment frag = Fragment.instantiate(activity, MyPlaylistsFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Only Artist entities are accepted. Any other type throws IllegalArgumentException after the
	 * sidebar entity has been cleared.
	 */
	public static void viewAllTracks(MelratixBaseActivity2 activity, EntityObject entity,
									 CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			((SidebarActivity) activity).setEntity(null);
		}

		switch (entity.getEntityType()) {

			case Artist:
				viewAll(activity, (Artist) entity, currentProfile);
				break;
			default:
				throw new IllegalArgumentException("Only Artists can be viewed");

		}
	}

	/**
	 * An artist id of -1 means there is no artist. For example, an Artist with getId() == -1 only
	 * shows the "No artist available" toast and returns, leaving the sidebar and the back stack
	 * untouched.
	 */
	public static void viewSimilarArtists(MelratixBaseActivity2 activity, Artist artist, boolean fromPlayer,
										  CurrentProfile currentProfile) {
		if (artist.getId() == -1) {
			Toast.makeText(activity, "No artist available", Toast.LENGTH_SHORT).show();
		} else {


			// The sidebar entity is set directly to the artist, with no earlier clearing step.
			if (activity instanceof SidebarActivity) {
				final SidebarActivity sidebarActivity = (SidebarActivity) activity;
				if (sidebarActivity.isSidebarVisible())
					SidebarActivity.closeSidebar();

				sidebarActivity.setEntity(artist);
			}

			Bundle args = new Bundle(7);
			// SimilarArtist mode with ChartsParam false and SimilarParam true, the reverse of the
			// artist-charts pair.
			args.putSerializable("ModeParam", ArtistsFragment.ArtistListMode.SimilarArtist);
			args.putString("TitleParam", artist.getName());
			args.putSerializable("ArtistParam", artist);
			args.putBoolean("ChartsParam", false);
			args.putBoolean("SimilarParam", true);
			args.putSerializable("ArtistParam", artist);
			args.putSerializable("HeaderParam", ArtistHeaderFragment.class.getName());
			args.putSerializable("CurrentProfileParam", currentProfile);

			Fragment frag = Fragment.instantiate(activity, ArtistsFragment.class.getName(), args);

			showNoTransition(activity, frag);
		}
	}

	/**
	 * Builds the same AlbumsFragment as the profile-aware viewArtist below, but shows it without a
	 * slide animation. The -1 id check works the same way.
	 */
	public static void viewAlbums(MelratixBaseActivity2 activity, Artist artist, CurrentProfile currentProfile) {
		if (artist.getId() == -1) {
			Toast.makeText(activity, "No artist available", Toast.LENGTH_SHORT).show();
		} else {

			if (activity instanceof SidebarActivity) {
				final SidebarActivity sidebarActivity = (SidebarActivity) activity;
				if (sidebarActivity.isSidebarVisible())
					SidebarActivity.closeSidebar();

				sidebarActivity.setEntity(artist);
			}

			// AlbumsFragment builds its own fragment and arguments from the artist and profile.
			final Fragment frag = AlbumsFragment.artistAlbumsFragment(activity, artist, currentProfile);

			showNoTransition(activity, frag);
		}
	}

	/**
	 * Every track of an artist in TrackListFragment's Artist mode. The Bundle has four entries
	 * with a capacity hint of three, and it grows to fit. This screen is pushed with the animated
	 * show.
	 */
	private static void viewAll(MelratixBaseActivity2 activity, Artist artist, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(artist);
		}


		Bundle args = new Bundle(3);
		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Artist);
		args.putString("TitleParam", artist.getName());
		args.putSerializable("ArtistParam", artist);
		args.putSerializable("CurrentProfileParam", currentProfile);

		final Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);
		show(activity, frag);
	}

	/**
	 * Opens a playlist as a Container-mode track list whose container is the playlist itself, with
	 * the playlist header and the profile.
	 */
	private static void viewPlaylist(MelratixBaseActivity2 activity, Playlist playlist,
									 CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(playlist);
		}

		Bundle args = new Bundle(4);

		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Container);
		args.putSerializable("ContainerParam", playlist);
		// The title goes in through putSerializable; the stored value is still the String from
		// getTitle.
		args.putSerializable("TitleParam", playlist.getTitle());
		args.putSerializable("HeaderParam", PlaylistHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		final Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);
		show(activity, frag);
	}

	/**
	 * Same as the profile-aware overload, except that CurrentProfileParam is never written, so the
	 * fragment finds no such key.
	 */
	private static void viewPlaylist(MelratixBaseActivity2 activity, Playlist playlist) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(playlist);
		}


		Bundle args = new Bundle(4);

		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Container);
		args.putSerializable("ContainerParam", playlist);
		args.putSerializable("TitleParam", playlist.getTitle());
		args.putSerializable("HeaderParam", PlaylistHeaderFragment.class.getName());

		final Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);
		show(activity, frag);
	}

	/**
	 * Album track list: Container mode with the album as container and AlbumHeaderFragment as
	 * header. The album becomes the sidebar entity once a visible sidebar is closed.
	 */
	private static void viewAlbum(MelratixBaseActivity2 activity, Album album, CurrentProfile currentProfile) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(album);
		}

		Bundle args = new Bundle(4);

		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Container);
		args.putSerializable("ContainerParam", album);
		args.putSerializable("TitleParam", album.getTitle());
		args.putSerializable("HeaderParam", AlbumHeaderFragment.class.getName());
		args.putSerializable("CurrentProfileParam", currentProfile);

		final Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);
		show(activity, frag);
	}

	/**
	 * Profile-less album view; it is identical except that the CurrentProfileParam key is missing.
	 */
	private static void viewAlbum(MelratixBaseActivity2 activity, Album album) {

		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(album);
		}

		Bundle args = new Bundle(4);

		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Container);
		args.putSerializable("ContainerParam", album);
		args.putSerializable("TitleParam", album.getTitle());
		args.putSerializable("HeaderParam", AlbumHeaderFragment.class.getName());

		final Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);
		show(activity, frag);
	}

	/**
	 * Artists are shown as their album list, pushed with the slide animation. An id of -1 shows a
	 * toast and skips both the sidebar update and the navigation.
	 */
	private static void viewArtist(MelratixBaseActivity2 activity, Artist artist, CurrentProfile currentProfile) {
		if (artist.getId() == -1) {
			Toast.makeText(activity, "No artist available", Toast.LENGTH_SHORT).show();
		} else {

			if (activity instanceof SidebarActivity) {
				final SidebarActivity sidebarActivity = (SidebarActivity) activity;
				if (sidebarActivity.isSidebarVisible())
					SidebarActivity.closeSidebar();

				sidebarActivity.setEntity(artist);
			}


			final Fragment frag = AlbumsFragment.artistAlbumsFragment(activity, artist, currentProfile);
			show(activity, frag);
		}
	}

	/**
	 * Same as above, but calls the AlbumsFragment factory overload that takes no profile.
	 */
	private static void viewArtist(MelratixBaseActivity2 activity, Artist artist) {
		if (artist.getId() == -1) {
			Toast.makeText(activity, "No artist available", Toast.LENGTH_SHORT).show();
		} else {

			if (activity instanceof SidebarActivity) {
				final SidebarActivity sidebarActivity = (SidebarActivity) activity;
				if (sidebarActivity.isSidebarVisible())
					SidebarActivity.closeSidebar();

				sidebarActivity.setEntity(artist);
			}

			final Fragment frag = AlbumsFragment.artistAlbumsFragment(activity, artist);
			show(activity, frag);
		}
	}

	/**
	 * Builds the same Container-mode album track list as viewAlbum without a profile, then records
	 * which track to highlight.
	 */
	private static void viewTrack(MelratixBaseActivity2 activity, Album album, Track track) {
		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(album);
		}

		Bundle args = new Bundle(4);

		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Container);
		args.putSerializable("ContainerParam", album);
		args.putSerializable("TitleParam", album.getTitle());
		args.putSerializable("HeaderParam", AlbumHeaderFragment.class.getName());

		// The highlight is stored in a static field after instantiate and before commit, so it is
		// already set when the scheduled transaction runs.
		final Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);
		// the track list picks up the track to highlight from this static field
		TrackListFragment.hightlightedTrack = track;
		show(activity, frag);
	}

	/**
	 * Artist charts opened with no profile. The Bundle matches viewACharts minus
	 * CurrentProfileParam, and the sidebar entity is set directly to the artist with no clearing
	 * step first.
	 */
	public static void viewArtistChartNoProfile(MelratixBaseActivity2 activity, Artist artist) {


		if (activity instanceof SidebarActivity) {
			final SidebarActivity sidebarActivity = (SidebarActivity) activity;
			if (sidebarActivity.isSidebarVisible())
				SidebarActivity.closeSidebar();

			sidebarActivity.setEntity(artist);
		}


		Bundle args = new Bundle(7);
		args.putSerializable("ModeParam", TrackListFragment.TrackListMode.ArtistCharts);
		args.putString("TitleParam", artist.getName());
		args.putSerializable("ArtistParam", artist);
		args.putBoolean("ChartsParam", true);
		args.putBoolean("SimilarParam", false);
		args.putSerializable("ArtistParam", artist);
		args.putSerializable("HeaderParam", ArtistHeaderFragment.class.getName());

		Fragment frag = Fragment.instantiate(activity, TrackListFragment.class.getName(), args);

		showNoTransition(activity, frag);
	}

	/**
	 * Replaces whatever fragment is in R.id.fragment_container and records the transaction on the
	 * back stack under the new fragment's class name. The four animations are enter, exit,
	 * pop-enter and pop-exit, so going back plays the mirrored slide.
	 */
	private static void show(MelratixBaseActivity2 activity, Fragment frag) {
		activity.getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
						R.anim.slide_out_right).replace(R.id.fragment_container, frag)
				.addToBackStack(frag.getClass().getName()).commit();
	}

	/**
	 * Same replace and back-stack entry as show, without custom animations. Both methods call
	 * commit, which schedules the transaction to run later instead of running it at once.
	 */
	private static void showNoTransition(MelratixBaseActivity2 activity, Fragment frag) {
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag)
				.addToBackStack(frag.getClass().getName()).commit();
	}

}

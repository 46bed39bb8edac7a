/*
 * Drives the track list page for albums and playlists from a freshly set-up activity. It checks
 * the rows, a tap that starts playback, and the header's links to the artist and to the owner. It
 * also checks the upgrade offer for a free login, the licence notice, loading while the server is
 * stopped, and a filter on the My Music songs tab that survives a visit to an album. The private
 * helpers open an album by id, fetch albums through the API, tap a row by position and read row
 * texts from whatever fragment is current.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import Permissions.UpsellDialogFragment;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import domain.models.Album;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

import com.solo.v2.android.R;

/** The album page and the playlist page: a header over the container's tracks; a tap plays, where the role and licence allow. */
@RunWith(RobolectricTestRunner.class)
public class TrackListFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void albumPagePlaysFromTheTappedTrackAndLeadsToTheArtist() throws Exception {
		backend.loginSubscriber("anna");
		PlayerRig.bindPlayerService();
		// Waits for the last track so that all rows are in before the comparison: the header gives
		// title, artist and summary, then each track gives title and artist.
		SidebarActivity activity = open(202, "Slow Burn (Live)");
		assertEquals(Arrays.asList("Iron and Ember", "The Copper Lanterns", "2015, 3 songs, 11 mins", "Ember", "The Copper Lanterns",
				"Iron Heart", "The Copper Lanterns", "Slow Burn (Live)", "The Copper Lanterns"), rows(activity));

		// Position 0 is the header, so position 2 is the album's second track, where playback
		// starts.
		tap(activity, 2);
		PlayerStateMachine sm = Main.get(PlayerStateMachine.class);
		// The state machine runs on its own looper, reached through a message's target. Idling it
		// inside the poll lets queued player messages run so that a current track gets set.
		Looper smLooper = sm.obtainMessage(0).getTarget().getLooper();
		Screen.waitFor(() -> {
			shadowOf(smLooper).idle();
			return Screen.currentFragment(activity) instanceof PlayerFragment && sm.getCurrentTrack() != null;
		});
		assertEquals("Iron Heart", sm.getCurrentTrack().getTitle());

		// Popping the player returns to the album page, whose header child fragment is found by
		// its tag.
		activity.getSupportFragmentManager().popBackStackImmediate();
		Screen.currentFragment(activity).getChildFragmentManager().findFragmentByTag("header").getView().findViewById(R.id.viewArtistImage).performClick();
		// The artist link opens an albums list, with the activity titled by the artist.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AlbumsFragment && "The Copper Lanterns".equals(activity.getTitle()));
	}

	@Test public void playlistPageShowsItsTracksAndLeadsToItsOwner() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// Fetches another subscriber's playlist by id through the API and opens it directly.
		EntityViewLauncher.view(activity, Main.get(MelratixApi.class).getUserPlaylistsFilterById("ben", "402").get(0));
		Screen.waitFor(() -> rows(activity).contains("Low Orbit"));
		// A playlist header has only a title and a summary; each track row again gives title and
		// artist.
		assertEquals(Arrays.asList("Road Trip", "4 songs, 15 mins", "Open Road", "The Copper Lanterns", "Salt Roads", "Dune Harbour",
				"Ember", "The Copper Lanterns", "Low Orbit", "Nightjar Ensemble"), rows(activity));

		Screen.currentFragment(activity).getChildFragmentManager().findFragmentByTag("header").getView().findViewById(R.id.viewProfileImage).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		// The dashboard's argument carries a profile whose username must be the playlist owner's.
		assertEquals("ben", ((CurrentProfile) Screen.currentFragment(activity).getArguments().getSerializable("CurrentProfileParam")).profileOfFan.getFanUsername());
	}

	@Test public void aFreeUserIsOfferedTheUpgradeInsteadOfPlayback() throws Exception {
		// login rather than loginSubscriber; the tap must bring up the upgrade dialog, found by
		// its fragment tag, instead of the player.
		backend.login("ben");
		SidebarActivity activity = open(202, "Slow Burn (Live)");
		tap(activity, 1);
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(UpsellDialogFragment.class.getName()) != null);
		assertFalse(Screen.currentFragment(activity) instanceof PlayerFragment);
	}

	@Test public void anUnplayableTrackShowsTheLicenceNotice() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = open(206, "Tide Tables");
		tap(activity, 2);
		// The tapped row brings up a dialog whose texts must include the licence string, and the
		// player stays closed.
		Screen.waitFor(() -> Screen.dialog() != null);
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(activity.getString(R.string.license_unavailable)));
		assertFalse(Screen.currentFragment(activity) instanceof PlayerFragment);
	}

	@Test public void storedTracksStayWhenTheServerFails() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = open(202, "Slow Burn (Live)");
		// Kept so the poll below can tell a newly opened page apart from this one.
		Fragment first = Screen.currentFragment(activity);
		// Both are fetched while the server still runs; the page of the first has been opened, the
		// page of the second has not.
		Album seen = album(202);
		Album unseen = album(206);
		backend.server.stop();
		try {
			EntityViewLauncher.view(activity, seen);
			// A new page for the album seen before still lists its tracks with the server down.
			Screen.waitFor(() -> Screen.currentFragment(activity) != first && rows(activity).contains("Slow Burn (Live)"));
			EntityViewLauncher.view(activity, unseen);
			// For the album not seen before, the poll expects a track title next to the loading
			// error row.
			Screen.waitFor(() -> rows(activity).containsAll(Arrays.asList("Salt Roads", activity.getString(R.string.loading_error))));
		} finally {
			// Restarted on the fixed port so the backend is reachable again.
			backend.server.start(Backend.PORT);
		}
	}

	@Test public void openingAnAlbumKeepsTheMyTracksFilter() throws Exception {
		TrackListFragment tracks = MyMusicFragmentTest.tab(MyMusicFragmentTest.openFromSidebar(backend, "anna", MyMusicFragment_Songs.class), TrackListFragment.class);
		Screen.waitFor(() -> Screen.texts(tracks.getListView()).contains("Open Road"));
		tracks.getView().findViewById(R.id.linfilterbar).performClick();
		// The popup is reached through a static field of the fragment class, so the same field
		// serves the later check.
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_offline).performClick();
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_sort_title).performClick();
		tracks.getView().findViewById(R.id.linfilterbar).performClick();

		SidebarActivity activity = (SidebarActivity) tracks.getActivity();
		EntityViewLauncher.view(activity, album(202));
		Screen.waitFor(() -> rows(activity).contains("Slow Burn (Live)"));
		// Goes back to the songs tab through the sidebar after the album page has been shown.
		TrackListFragment again = MyMusicFragmentTest.tab(MyMusicFragmentTest.pickInSidebar(activity, MyMusicFragment_Songs.class), TrackListFragment.class);
		again.getView().findViewById(R.id.linfilterbar).performClick();
		View popup = TrackListFragment.filterPopupWindow.getContentView();
		// Both ticks still visible show that the two choices were kept across the album visit.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.iv_filter_offline_tick).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.iv_filter_sort_title_tick).getVisibility());
		again.getView().findViewById(R.id.linfilterbar).performClick();
	}

	/** Opens the album's page from the main screen and waits for its last track. */
	private static SidebarActivity open(long album, String lastTrack) throws Exception {
		// Each call builds a fresh activity.
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.view(activity, album(album));
		Screen.waitFor(() -> rows(activity).contains(lastTrack));
		return activity;
	}

	private static Album album(long id) throws Exception {
		return Main.get(MelratixApi.class).getAlbumsById(ImmutableList.of(id)).get(0);
	}

	private static void tap(SidebarActivity activity, int row) {
		ListView list = ((TrackListFragment) Screen.currentFragment(activity)).getListView();
		// The position counts the header row at 0, and the click passes that position's item id as
		// a real tap would.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
	}

	private static List<String> rows(SidebarActivity activity) {
		// Gives an empty list while the current fragment is not a track list, so polls can call
		// this before the page is in place.
		return Screen.currentFragment(activity) instanceof TrackListFragment
				? WhatsNewFragmentTest.rows(((TrackListFragment) Screen.currentFragment(activity)).getListView()) : Arrays.<String>asList();
	}
}

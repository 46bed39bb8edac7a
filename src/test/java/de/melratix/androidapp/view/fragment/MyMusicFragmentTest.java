/*
 * Tests the My Music pager. The helpers log in, start the sidebar activity and click the sidebar
 * entry whose menu description names the wanted fragment class, and tab finds a child fragment of
 * a given type. The tests check the content of each tab, that reopening after server changes shows
 * the new entries, and the filter popup of the tracks tab.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.SidebarMenuAdapter;
import domain.models.Track;
import host.Backend;
import host.Screen;
import main.Main;

/** The My Music tabs of a user, opened from the sidebar and up to date after a sync, and the filter of the tracks tab. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** Logs the user in, starts the main screen and picks the sidebar entry that shows the given pager. */
	static Fragment openFromSidebar(Backend backend, String user, Class<? extends Fragment> pager) throws Exception {
		// The login happens before the activity is built, so the activity starts as that user.
		backend.loginSubscriber(user);
		return pickInSidebar(Robolectric.buildActivity(SidebarActivity.class).setup().get(), pager);
	}

	static Fragment pickInSidebar(SidebarActivity activity, Class<? extends Fragment> pager) {
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		// Every adapter item is scanned and each match is clicked; with no match, nothing is
		// clicked and the current fragment is returned unchanged.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			if (item instanceof SidebarMenuAdapter.MenuDescription && ((SidebarMenuAdapter.MenuDescription) item).activityClass == pager) {
				// A fresh row view from the adapter is passed, and the position also serves as the
				// id.
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			}
		}
		// Returned right after the click, without waiting for any loading that follows.
		return Screen.currentFragment(activity);
	}

	static <T extends Fragment> T tab(Fragment pager, Class<T> type) {
		// Only the tabs already added to the pager's child fragment manager can be found.
		for (Fragment tab : pager.getChildFragmentManager().getFragments()) {
			if (type.isInstance(tab)) {
				return type.cast(tab);
			}
		}
		// Fails the test with the type's simple name when no tab of that type exists.
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	@Test public void tabsShowTheUsersArtistsAlbumsTracksAndPlaylists() throws Exception {
		final Fragment myMusic = openFromSidebar(backend, "anna", MyMusicFragment.class);
		assertTrue(myMusic instanceof MyMusicFragment);
		// The wait is on the playlists tab; the other tabs are then checked without waiting.
		Screen.waitFor(() -> Screen.texts(tab(myMusic, PlaylistsFragment.class).getView()).contains("Sunday Morning"));

		// The artists tab lists exactly these two artists, in this order.
		assertEquals(Arrays.asList("Mira Solace", "The Copper Lanterns"), Screen.texts(tab(myMusic, ArtistsFragment.class).getListView()));
		assertTrue(Screen.texts(tab(myMusic, AlbumsFragment.class).getView()).contains("Glass Mornings (2016)"));
		List<String> tracks = Screen.texts(tab(myMusic, TrackListFragment.class).getListView());
		assertTrue(tracks.containsAll(Arrays.asList("Glass Mornings", "Open Road")));
		// The playlist summary gives a song count and a length in minutes.
		assertTrue(Screen.texts(tab(myMusic, PlaylistsFragment.class).getView()).contains("3 songs, 10 mins"));
	}

	@Test public void reopenedAfterTheServerChangedItShowsTheNewEntriesInEveryTab() throws Exception {
		final Fragment first = openFromSidebar(backend, "ben", MyMusicFragment.class);
		// The wait covers the first load of all tabs for this user before the server is changed.
		Screen.waitFor(() -> Screen.texts(tab(first, ArtistsFragment.class).getListView()).contains("Nightjar Ensemble"));
		// The server's times are whole seconds, and the tabs ask for a sync once a second has passed.
		Thread.sleep(1000);
		MelratixApi api = Main.get(MelratixApi.class);
		// Favours album 204 and artist 105 and creates an empty playlist through the API, changing
		// the server outside the screen.
		api.setFavorited(api.getAlbumsById(ImmutableList.of(204L)).get(0), true);
		api.setFavorited(api.getArtistsById(ImmutableList.of(105L)).get(0), true);
		api.createPlaylist("Made on the web", ImmutableList.<Track>of());

		SidebarActivity activity = (SidebarActivity) first.getActivity();
		// Switching to charts and back replaces the My Music fragment, so its tabs load again.
		pickInSidebar(activity, ChartsFragment.class);
		final Fragment again = pickInSidebar(activity, MyMusicFragment.class);
		// The wait ends only when all three tabs show the server changes.
		Screen.waitFor(() -> Screen.texts(tab(again, ArtistsFragment.class).getListView()).contains("Dune Harbour")
				&& Screen.texts(tab(again, AlbumsFragment.class).getView()).contains("Township Swing (2011)")
				&& Screen.texts(tab(again, PlaylistsFragment.class).getView()).contains("Made on the web"));
	}

	@Test public void trackFilterKeepsOnlyTheTickedKind() throws Exception {
		// Opened through the sidebar entry for MyMusicFragment_Songs.
		final Fragment myMusic = openFromSidebar(backend, "anna", MyMusicFragment_Songs.class);
		final TrackListFragment tracks = tab(myMusic, TrackListFragment.class);
		Screen.waitFor(() -> Screen.texts(tracks.getListView()).contains("Open Road"));

		// Clicking the filter bar opens the popup, which TrackListFragment keeps in a static
		// field.
		tracks.getView().findViewById(R.id.linfilterbar).performClick();
		// Once the offline filter is ticked, neither known track stays in the list.
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_offline).performClick();
		Screen.waitFor(() -> !Screen.texts(tracks.getListView()).contains("Open Road"));
		assertTrue(Screen.texts(tracks.getListView()).toString(), !Screen.texts(tracks.getListView()).contains("Glass Mornings"));

		// Unticking offline and ticking favourited brings both tracks back into the list.
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_offline).performClick();
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_favourited).performClick();
		Screen.waitFor(() -> Screen.texts(tracks.getListView()).containsAll(Arrays.asList("Glass Mornings", "Open Road")));
		// Clicking the filter bar again closes the popup, which the static flag shows.
		tracks.getView().findViewById(R.id.linfilterbar).performClick();
		assertTrue(!TrackListFragment.filtershowing);
	}
}

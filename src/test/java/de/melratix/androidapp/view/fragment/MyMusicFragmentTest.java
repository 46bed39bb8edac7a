package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.SidebarMenuAdapter;
import host.Backend;
import host.Screen;

/** The My Music tabs of a user, opened from the sidebar, and the filter of the tracks tab. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** Logs the user in, starts the main screen and picks the sidebar entry that shows the given pager. */
	static Fragment openFromSidebar(Backend backend, String user, Class<? extends Fragment> pager) throws Exception {
		backend.loginSubscriber(user);
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			if (item instanceof SidebarMenuAdapter.MenuDescription && ((SidebarMenuAdapter.MenuDescription) item).activityClass == pager) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			}
		}
		return Screen.currentFragment(activity);
	}

	static <T extends Fragment> T tab(Fragment pager, Class<T> type) {
		for (Fragment tab : pager.getChildFragmentManager().getFragments()) {
			if (type.isInstance(tab)) {
				return type.cast(tab);
			}
		}
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	@Test public void tabsShowTheUsersArtistsAlbumsTracksAndPlaylists() throws Exception {
		final Fragment myMusic = openFromSidebar(backend, "anna", MyMusicFragment.class);
		assertTrue(myMusic instanceof MyMusicFragment);
		Screen.waitFor(() -> Screen.texts(tab(myMusic, PlaylistsFragment.class).getView()).contains("Sunday Morning"));

		assertEquals(Arrays.asList("Mira Solace", "The Copper Lanterns"), Screen.texts(tab(myMusic, ArtistsFragment.class).getListView()));
		assertTrue(Screen.texts(tab(myMusic, AlbumsFragment.class).getView()).contains("Glass Mornings (2016)"));
		List<String> tracks = Screen.texts(tab(myMusic, TrackListFragment.class).getListView());
		assertTrue(tracks.containsAll(Arrays.asList("Glass Mornings", "Open Road")));
		assertTrue(Screen.texts(tab(myMusic, PlaylistsFragment.class).getView()).contains("3 songs, 10 mins"));
	}

	@Test public void trackFilterKeepsOnlyTheTickedKind() throws Exception {
		final Fragment myMusic = openFromSidebar(backend, "anna", MyMusicFragment_Songs.class);
		final TrackListFragment tracks = tab(myMusic, TrackListFragment.class);
		Screen.waitFor(() -> Screen.texts(tracks.getListView()).contains("Open Road"));

		tracks.getView().findViewById(R.id.linfilterbar).performClick();
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_offline).performClick();
		Screen.waitFor(() -> !Screen.texts(tracks.getListView()).contains("Open Road"));
		assertTrue(Screen.texts(tracks.getListView()).toString(), !Screen.texts(tracks.getListView()).contains("Glass Mornings"));

		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_offline).performClick();
		TrackListFragment.filterPopupWindow.getContentView().findViewById(R.id.lin_filter_favourited).performClick();
		Screen.waitFor(() -> Screen.texts(tracks.getListView()).containsAll(Arrays.asList("Glass Mornings", "Open Road")));
		tracks.getView().findViewById(R.id.linfilterbar).performClick();
		assertTrue(!TrackListFragment.filtershowing);
	}
}

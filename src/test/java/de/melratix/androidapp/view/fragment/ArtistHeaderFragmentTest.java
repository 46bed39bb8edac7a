/*
 * Robolectric tests of an artist's page, opened from the artist the API returns for id 101. Both
 * tests read list rows through rows(), which answers an empty list until the wanted list fragment
 * is current, so each Screen.waitFor simply polls until the page has loaded. The first test checks
 * the tail of the album list and the header's texts, then uses choose() to pick menu entries 1, 2,
 * 3 and 5, each time waiting for the list that entry opens. The second test downloads two tracks,
 * turns on offline mode and reopens the same artist to check which albums remain.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.Spinner;

import com.google.common.collect.ImmutableList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import domain.models.Artist;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

import com.solo.v2.android.R;

/** The artist page: the artist's albums, newest first, and its menu's chart, similar artists, all songs and fans. */
@RunWith(RobolectricTestRunner.class)
public class ArtistHeaderFragmentTest {
	/**
	 * One Backend serves every test in the class; each test logs a subscriber in before it builds
	 * an activity.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void showsAlbumsAndItsMenuOpensChartSimilarArtistsSongsAndFans() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// The API call takes a list of ids and the first result is opened, so the page always
		// shows the artist with id 101.
		EntityViewLauncher.view(activity, Main.get(MelratixApi.class).getArtistsById(ImmutableList.of(101L)).get(0));
		// Waits for the older album's row, which is the last album row that the assertion below
		// expects.
		Screen.waitFor(() -> rows(activity, AlbumsFragment.class).contains("Lamplight Roads (2013)"));
		List<String> albums = rows(activity, AlbumsFragment.class);
		// Only the last four rows are compared, so any rows above the albums are not checked. For
		// a list of 6 rows this is subList(2, 6). Each album row is followed by a row with its
		// artist and song count, newest album first.
		assertEquals(Arrays.asList("Iron and Ember (2015)", "The Copper Lanterns, 3 songs", "Lamplight Roads (2013)", "The Copper Lanterns, 3 songs"),
				albums.subList(albums.size() - 4, albums.size()));
		// The page offers no shortcut text that a tap would not answer; its menu is the way on.
		List<String> header = Screen.texts(Screen.currentFragment(activity).getChildFragmentManager().findFragmentByTag("header").getView());
		// disjoint passes only when none of the three labels appears among the header's texts; the
		// texts themselves are printed if it fails.
		assertTrue(header.toString(), Collections.disjoint(header, Arrays.asList("Artist radio", "Charts", "Similar artists")));

		// Each choose() call first returns to the album list, so every entry is opened from the
		// artist page and not from the previous list.
		choose(activity, 1);
		// containsAll ignores order and extra rows, so only these texts must appear somewhere in
		// the chart list.
		Screen.waitFor(() -> rows(activity, TrackListFragment.class).containsAll(Arrays.asList("Chart", "#1", "Ember", "#6", "Slow Burn (Live)")));
		choose(activity, 2);
		Screen.waitFor(() -> rows(activity, ArtistsFragment.class).containsAll(Arrays.asList("Similar Artist", "Dune Harbour")));
		choose(activity, 3);
		Screen.waitFor(() -> rows(activity, TrackListFragment.class).containsAll(Arrays.asList("Open Road", "Lamplight Roads", "Slow Burn (Live)")));
		choose(activity, 5);
		Screen.waitFor(() -> rows(activity, FanListFragment2.class).containsAll(Arrays.asList("Fans", "anna", "ben")));
	}

	/** Offline, the artist page lists only the artist's downloaded albums, not every downloaded album. */
	@Test public void offlineShowsOnlyTheArtistsDownloadedAlbums() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// The same Artist object is opened twice, once online and once offline.
		Artist lanterns = Main.get(MelratixApi.class).getArtistsById(ImmutableList.of(101L)).get(0);
		EntityViewLauncher.view(activity, lanterns);
		// Waits for the online page to finish loading before any download begins.
		Screen.waitFor(() -> rows(activity, AlbumsFragment.class).contains("Iron and Ember (2015)"));
		DownloadServiceTest.download(201L);
		DownloadServiceTest.download(203L);

		Main.get(UiSettings.class).activateOfflineMode();
		// The online fragment is kept so the wait below can tell the reopened page apart from it.
		Fragment online = Screen.currentFragment(activity);
		EntityViewLauncher.view(activity, lanterns);
		// Without the identity check, rows from the still-current online page would satisfy the
		// condition at once.
		Screen.waitFor(() -> Screen.currentFragment(activity) != online && rows(activity, AlbumsFragment.class).contains("Lamplight Roads (2013)"));
		List<String> albums = rows(activity, AlbumsFragment.class);
		// Neither album may be listed on the offline page; the full list is printed if one is.
		assertFalse(albums.toString(), albums.contains("Glass Mornings (2016)") || albums.contains("Iron and Ember (2015)"));
	}

	/** Picks an entry of the artist page's menu, starting from the artist page. */
	private static void choose(SidebarActivity activity, int entry) throws Exception {
		// Pops the back stack until an AlbumsFragment is on top, so an AlbumsFragment must already
		// be on the stack when this is called.
		while (!(Screen.currentFragment(activity) instanceof AlbumsFragment)) {
			activity.getSupportFragmentManager().popBackStackImmediate();
		}
		// The condition is already true, so this wait ends at its first check, before the spinner
		// is touched.
		Screen.waitFor(() -> true);
		((Spinner) Screen.currentFragment(activity).getChildFragmentManager().findFragmentByTag("header").getView().findViewById(R.id.ics_spinner)).setSelection(entry);
	}

	/**
	 * Row texts of the current fragment when it is of the given ListFragment type, otherwise an
	 * empty list, so a screen that is still changing makes a wait condition false rather than
	 * throwing a ClassCastException.
	 */
	private static List<String> rows(SidebarActivity activity, Class<? extends ListFragment> screen) {
		return screen.isInstance(Screen.currentFragment(activity))
				? WhatsNewFragmentTest.rows(((ListFragment) Screen.currentFragment(activity)).getListView()) : Arrays.<String>asList();
	}
}

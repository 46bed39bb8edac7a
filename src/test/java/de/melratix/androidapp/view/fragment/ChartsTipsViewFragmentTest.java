/*
 * Robolectric test of the Charts & Tips screen: it waits until the last expected row has loaded,
 * compares the whole flattened row list with the playlist, album and artist sections, then clicks
 * a child view of adapter row 5 and waits for an AlbumsFragment titled with that row's artist.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;

/** Charts & Tips: the editors' playlists, popular albums and popular artists, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTipsViewFragmentTest {
	/**
	 * One Backend serves the whole class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void showsPlaylistsAlbumsAndArtists() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SidebarActivity.class).putExtra("fragment", ChartsTipsViewFragment.class.getName())).setup().get();
		// The wait checks for the last artist, which appears only once the popular artists section
		// has loaded.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ChartsTipsViewFragment
				&& WhatsNewFragmentTest.rows(((ChartsTipsViewFragment) Screen.currentFragment(activity)).getListView()).contains("Nightjar Ensemble"));
		ListView list = ((ChartsTipsViewFragment) Screen.currentFragment(activity)).getListView();
		// The whole list is compared, so any added, missing or reordered row fails the test.
		assertEquals(Arrays.asList("CHARTS", "Editors' Tips", "4 songs, 15 mins", "POPULAR ALBUMS", "Iron and Ember", "The Copper Lanterns",
				"Glass Mornings", "Mira Solace", "Low Orbit", "Nightjar Ensemble", "POPULAR ARTISTS", "The Copper Lanterns", "Mira Solace", "Nightjar Ensemble"),
				WhatsNewFragmentTest.rows(list));

		((ViewGroup) list.getAdapter().getView(5, null, list)).getChildAt(2).performClick();
		// The activity title tells which page the click opened, not just that some album list
		// appeared.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AlbumsFragment && "Nightjar Ensemble".equals(activity.getTitle()));
	}
}

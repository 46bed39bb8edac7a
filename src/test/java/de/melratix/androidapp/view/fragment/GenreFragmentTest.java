/*
 * Starts the sidebar activity on the genre fragment and checks the genres in their listed order.
 * It taps the first genre to open the pager and checks the page texts under their ALBUMS,
 * PLAYLISTS and ARTISTS headers, then moves the pager to the next page and waits for its content.
 * Rows are read with the helper of WhatsNewFragmentTest, and page finds the visible child page of
 * a given genre tag.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;

import com.solo.v2.android.R;

/**
 * Genres: the server's genres (without "new" and "charts_tips"), a tap opens the pager on that
 * genre, whose pages show the genre's albums, playlists and artists in whole rows.
 */
@RunWith(RobolectricTestRunner.class)
public class GenreFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void genresPageThroughTheirAlbumsPlaylistsAndArtists() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SidebarActivity.class).putExtra("fragment", GenreFragment.class.getName())).setup().get();
		// The genres come from the server asynchronously, so the test waits until a known genre
		// appears in the rows.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof GenreFragment
				&& WhatsNewFragmentTest.rows(((GenreFragment) Screen.currentFragment(activity)).getListView()).contains("Rock"));
		ListView genres = ((GenreFragment) Screen.currentFragment(activity)).getListView();
		assertEquals(Arrays.asList("Rock", "Pop", "Jazz", "Electronic"), WhatsNewFragmentTest.rows(genres));

		// The adapter builds a row view for position 0 that is not attached to the list; it is
		// passed only because performItemClick takes a view.
		genres.performItemClick(genres.getAdapter().getView(0, null, genres), 0, genres.getItemIdAtPosition(0));
		// "Road Trip" sits in the playlists section, so seeing it means the albums and playlists
		// have loaded; the artists are then checked below.
		Screen.waitFor(() -> page(activity, "rock").contains("Road Trip"));
		// Albums appear as title and artist pairs, playlists as title and summary, and artists as
		// names only.
		assertEquals(Arrays.asList("ALBUMS", "Lamplight Roads", "The Copper Lanterns", "Iron and Ember", "The Copper Lanterns", "Salt Roads", "Dune Harbour",
				"PLAYLISTS", "Road Trip", "4 songs, 15 mins", "ARTISTS", "The Copper Lanterns", "Nightjar Ensemble", "Dune Harbour"), page(activity, "rock"));

		((ViewPager) Screen.currentFragment(activity).getView().findViewById(R.id.pager_genre)).setCurrentItem(1);
		// Moving to page 1 makes the pop page the visible one, and that visibility is what page
		// checks.
		Screen.waitFor(() -> page(activity, "pop").contains("Fresh Finds"));
	}

	/** The texts of the visible pager page, when it shows the genre with this tag. */
	private static List<String> page(SidebarActivity activity, String tag) {
		// The child fragment manager can hold several pager pages at once, which is why both the
		// visibility hint and the tag are checked.
		for (Fragment page : Screen.currentFragment(activity).getChildFragmentManager().getFragments()) {
			// Reads the genre that the page was created with from its "GenreParam" argument.
			if (page instanceof GenreViewFragment && page.getUserVisibleHint() && ((Genre) page.getArguments().getSerializable("GenreParam")).getTag().equals(tag)) {
				return WhatsNewFragmentTest.rows(((GenreViewFragment) page).getListView());
			}
		}
		// Returns an empty list when no page matches, so the waits that call this retry instead of
		// failing.
		return Arrays.asList();
	}
}

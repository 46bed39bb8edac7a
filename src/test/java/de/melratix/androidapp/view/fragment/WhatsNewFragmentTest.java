/*
 * Drives the What's New list under Robolectric against one test backend that the whole class
 * shares. Each test logs a subscriber in, builds SidebarActivity and reads the list of the current
 * WhatsNewFragment. rows() flattens every adapter row into its texts, and teasers() pulls the
 * pager out of row 0. Loads are asynchronous, so every check first polls with Screen.waitFor. The
 * tests then click a teaser, an album cell or a list item and recognise the opened
 * TrackListFragment by the activity title. One test cuts the network and rebuilds the screen;
 * another stops the server and restarts it in a finally block.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;
import main.Main;
import online.Connectivity;

import com.solo.v2.android.R;

/** What's New, the first screen: teasers, new albums and recommended playlists, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewFragmentTest {
	/**
	 * A class rule, so the same backend and server serve every test here; whatever one test does
	 * to the server is still in effect for the next unless it is undone.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void showsTeasersNewAlbumsAndPlaylistsThatOpenTheirPages() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		ListView list = ((WhatsNewFragment) Screen.currentFragment(activity)).getListView();
		// Fresh Finds is the last playlist, so once it appears both sections have loaded;
		// comparing the whole list any earlier could catch it half filled.
		Screen.waitFor(() -> rows(list).contains("Fresh Finds"));
		assertEquals(Arrays.asList("NEW ALBUMS", "Iron and Ember", "The Copper Lanterns", "Glass Mornings", "Mira Solace",
				"Low Orbit", "Nightjar Ensemble", "RECOMMENDED PLAYLISTS", "Editors' Tips", "4 songs, 15 mins", "Fresh Finds", "3 songs, 11 mins"), rows(list));

		// Passing a null convertView makes the adapter build a new teaser row, whose pager is then
		// inspected.
		ViewPager teasers = (ViewPager) list.getAdapter().getView(0, null, list).findViewById(R.id.pager);
		assertEquals(2, teasers.getAdapter().getCount());
		// Only pager pages that already exist as children are visited, and only those tagged with
		// a Playlist entity are clicked.
		for (int i = 0; i < teasers.getChildCount(); i++) {
			if (teasers.getChildAt(i).getTag(R.integer.entity_tag) instanceof Playlist) {
				teasers.getChildAt(i).performClick();
			}
		}
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && "Editors' Tips".equals(activity.getTitle()));
		// The back stack is popped synchronously, so the next click lands on the What's New list
		// and not on the track list.
		activity.getSupportFragmentManager().popBackStackImmediate();

		((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1).performClick();
		// The click above went to the second child of adapter row 2, the album cell expected to
		// open Glass Mornings.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && "Glass Mornings".equals(activity.getTitle()));
		activity.getSupportFragmentManager().popBackStackImmediate();

		// Position 5 is an adapter position, not an index into the flattened texts; that row is
		// expected to be the Fresh Finds playlist.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && "Fresh Finds".equals(activity.getTitle()));
	}

	/** Without a network the teasers stored by the last visit show, the playlist teaser among them. */
	@Test public void offlineTheStoredTeasersShowWithThePlaylistOne() throws Exception {
		backend.loginSubscriber("anna");
		ListView online = ((WhatsNewFragment) Screen.currentFragment(Robolectric.buildActivity(SidebarActivity.class).setup().get())).getListView();
		// Two teasers mean the online load has finished, so the last visit has something to have
		// stored.
		Screen.waitFor(() -> teasers(online).getAdapter() != null && teasers(online).getAdapter().getCount() == 2);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network together with the connectivity broadcast makes the app's
		// Connectivity re-check; the wait below holds until it reports offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.waitFor(() -> !Main.get(Connectivity.class).isOnline());

		// A new activity has to load its teasers without a network, so only what the earlier visit
		// stored can fill the pager.
		ListView offline = ((WhatsNewFragment) Screen.currentFragment(Robolectric.buildActivity(SidebarActivity.class).setup().get())).getListView();
		Screen.waitFor(() -> teasers(offline).getAdapter() != null);
		ViewPager pager = teasers(offline);
		assertEquals(2, pager.getAdapter().getCount());
		boolean playlist = false;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The OR-assignment keeps the flag true once any page is tagged with a Playlist.
			playlist |= pager.getChildAt(i).getTag(R.integer.entity_tag) instanceof Playlist;
		}
		assertTrue(playlist);
	}

	/**
	 * Builds a new row 0 on every call, so calls inside waitFor see the adapter's current teaser
	 * data.
	 */
	static ViewPager teasers(ListView list) {
		return (ViewPager) list.getAdapter().getView(0, null, list).findViewById(R.id.pager);
	}

	@Test public void anAccountThatCannotBeVerifiedIsStopped() throws Exception {
		backend.loginSubscriber("anna");
		// The server is stopped only after login, so the account exists but cannot be verified
		// when the activity starts.
		backend.server.stop();
		try {
			SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
			Screen.waitFor(() -> Screen.dialog() != null);
			Dialog dialog = Screen.dialog();
			assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Attention!"));
			// A dialog that cannot be cancelled keeps the user from dismissing the warning.
			assertFalse(shadowOf(dialog).isCancelable());
			ListView list = ((WhatsNewFragment) Screen.currentFragment(activity)).getListView();
			assertTrue(rows(list).contains(activity.getString(R.string.loading_error)));
		} finally {
			// Restarting on the fixed port in finally keeps the shared server available to the
			// other tests, even when an assertion above fails.
			backend.server.start(Backend.PORT);
		}
	}

	/**
	 * Rows are visited in adapter order and their texts are appended in order, which the exact
	 * list comparison depends on; an empty adapter gives an empty list.
	 */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(Screen.texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}
}

/*
 * Starts from the logged-in user's own dashboard and opens the friends list. It taps a friend,
 * checks that the friend's dashboard lacks one shortcut view, and then opens that friend's own
 * friends list. The static tap helper is shared with other tests, and it works only while the
 * current fragment is a ListFragment.
 */
package de.melratix.androidapp.view.fragment;

import static de.melratix.androidapp.view.fragment.DashboardFragmentTest.badge;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.ListFragment;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;

@RunWith(RobolectricTestRunner.class)
public class FanListFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** Friends, a friend's dashboard (without the owner's shortcuts), and the friend's own friends. */
	@Test public void friendsAndFriendsOfAFriend() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewDashboard(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		activity.findViewById(R.id.circular_image_view_dash_friends).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof FanListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Ben Okafor"));

		tap(activity, "ben");
		// Waiting for the favourite-artists badge to read "2" makes the wait last until the
		// friend's dashboard has loaded its counts, not just until the fragment has switched.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && badge(activity, R.id.circular_image_view_dash_fav_art).equals(asList("2")));
		// The first text of the friend's dashboard is the friend's username, which shows whose
		// dashboard is open.
		assertEquals("ben", Screen.texts(Screen.currentFragment(activity).getView()).get(0));
		// On another user's dashboard, the view with this id is not present at all.
		assertNull(activity.findViewById(R.id.circular_image_view_dash_mb));

		activity.findViewById(R.id.circular_image_view_dash_friends).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof FanListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Anna Berg"));
		// Exact texts: the friend's name heads the list, and the logged-in user appears as the
		// only friend, shown with a username and a display name.
		assertEquals(asList("ben", "anna", "Anna Berg"), Screen.texts(Screen.currentFragment(activity).getView()));
	}

	/** Clicks the list row that shows the text. */
	public static void tap(SidebarActivity activity, String text) {
		// The cast throws ClassCastException when the current fragment is not a ListFragment.
		Screen.tapRow(((ListFragment) Screen.currentFragment(activity)).getListView(), text);
	}
}

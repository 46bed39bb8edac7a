/*
 * Checks the play history screen reached from a dashboard, once for the logged-in subscriber and
 * once for a friend opened from the friends list. Plays are recorded through the API before the
 * activity starts. Each test then taps the dashboard's play history icon and compares every text
 * the fragment shows, in order.
 */
package de.melratix.androidapp.view.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class ProfilePlayHistoryFragmentTest {
	/**
	 * One backend instance serves both tests in the class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/** The dashboard's play history lists the tracks played, the latest first, then the closing hint row. */
	@Test public void playHistoryListsTheTracksPlayed() throws Exception {
		backend.loginSubscriber("anna");
		// Recorded in this order, so the latest-first list puts the second play, 307, at the top.
		Main.get(MelratixApi.class).trackPlaying(304, false, null, "high");
		Main.get(MelratixApi.class).trackPlaying(307, false, null, "high");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewDashboard(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		activity.findViewById(R.id.circular_image_view_dash_play_hist).performClick();
		// Polls for list content as well as the fragment type before the full comparison.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ProfilePlayHistoryFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Ember"));

		// Expected: the username header, then title and artist for each play, then the hint row.
		assertEquals(asList("anna", "Glass Mornings", "Mira Solace", "Ember", "The Copper Lanterns", "Songs you play are listed here."),
				Screen.texts(Screen.currentFragment(activity).getView()));
	}

	/** A friend's play history, reached from the friend's dashboard, after its access check over HTTPS. */
	@Test public void aFriendsPlayHistory() throws Exception {
		// The friend's play is recorded under the friend's login, and then the viewing subscriber
		// logs back in.
		backend.loginSubscriber("ben");
		Main.get(MelratixApi.class).trackPlaying(312, false, null, "high");
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewDashboard(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		activity.findViewById(R.id.circular_image_view_dash_friends).performClick();
		// Waits for the friends list to show the friend before tapping them.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof FanListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Ben Okafor"));
		FanListFragmentTest.tap(activity, "ben");
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("ben"));

		activity.findViewById(R.id.circular_image_view_dash_play_hist).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ProfilePlayHistoryFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Low Orbit"));
		// Only the one play is expected, and the hint row that closes the subscriber's own history
		// is not among the texts.
		assertEquals(asList("ben", "Low Orbit", "Nightjar Ensemble"), Screen.texts(Screen.currentFragment(activity).getView()));
	}
}

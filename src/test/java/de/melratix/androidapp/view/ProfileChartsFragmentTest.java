/*
 * Checks the chart screen that opens from the dashboard's chart image, first for the logged-in
 * user and then for a friend reached from the friend list. Plays are reported straight to the API
 * under each login. The asserted texts show each chart ranked by play count, most played first.
 */
package de.melratix.androidapp.view;

import static de.melratix.androidapp.view.fragment.FanListFragmentTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.TrackPlaying;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.DashboardFragment;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class ProfileChartsFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** A chart ranks the tracks by plays reported: the user's own, then a friend's from his dashboard. */
	@Test public void ownChartAndAFriendsChart() throws Exception {
		backend.loginSubscriber("ben");
		// Track 312 is reported twice and 301 once, so in the friend's chart below 312 (Low Orbit)
		// ranks #1 and 301 (Open Road) #2.
		report(312, 312, 301);
		backend.loginSubscriber("anna");
		// Track 307 twice and 304 once give Glass Mornings #1 and Ember #2 in the own chart,
		// reported under the login whose dashboard is then opened.
		report(307, 304, 307);
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewDashboard(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		activity.findViewById(R.id.circular_image_view_dash_chart).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ProfileChartsFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Ember"));
		// The own chart ends with an explanatory line that the friend's chart below does not show.
		assertEquals(asList("anna", "#1", "Glass Mornings", "Mira Solace", "#2", "Ember", "The Copper Lanterns", "Songs you play most make up your chart."),
				Screen.texts(Screen.currentFragment(activity).getView()));

		EntityViewLauncher.viewFriends(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.texts(Screen.currentFragment(activity).getView()).contains("Ben Okafor"));
		tap(activity, "ben");
		// The wait also needs the chart image view to exist, since it is clicked right after.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && activity.findViewById(R.id.circular_image_view_dash_chart) != null);
		activity.findViewById(R.id.circular_image_view_dash_chart).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ProfileChartsFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Open Road"));
		assertEquals(asList("ben", "#1", "Low Orbit", "Nightjar Ensemble", "#2", "Open Road", "The Copper Lanterns"),
				Screen.texts(Screen.currentFragment(activity).getView()));
	}

	/** Reports each play as the player does, one finished playing at a time. */
	private static void report(long... tracks) throws Exception {
		for (long track : tracks) {
			// Each call reports a single TrackPlaying in which only the track id varies.
			Main.get(MelratixApi.class).trackPlaying(ImmutableList.of(new TrackPlaying(0, track, 200, true, 11, 0, 0)));
			Thread.sleep(5);
		}
	}
}

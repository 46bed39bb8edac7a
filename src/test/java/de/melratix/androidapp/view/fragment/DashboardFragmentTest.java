/*
 * Robolectric test that opens the user's dashboard from the sidebar's profile row and checks the
 * user name and each count badge, read through badge() as the texts of the icon's parent frame.
 */
package de.melratix.androidapp.view.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
	/**
	 * One Backend serves the whole class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/** The sidebar's profile row opens the user's dashboard, each count as a badge on its icon. */
	@Test public void profileRowOpensTheDashboardWithTheCounts() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// Row 1 of the sidebar list is built through the adapter, and its first child is clicked
		// to open the dashboard.
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		((ViewGroup) menu.getAdapter().getView(1, null, menu)).getChildAt(0).performClick();
		// The wait ends only once the favourite songs badge reads 2, which shows the counts have
		// loaded.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && badge(activity, R.id.circular_image_view_dash_fav_songs).equals(asList("2")));

		// The first text in the dashboard's view is the user name.
		assertEquals("anna", Screen.texts(Screen.currentFragment(activity).getView()).get(0));
		assertEquals(asList("1"), badge(activity, R.id.circular_image_view_dash_mb));
		assertEquals(asList("1"), badge(activity, R.id.circular_image_view_dash_friends));
		assertEquals(asList("1"), badge(activity, R.id.circular_image_view_dash_playlists));
		assertEquals(asList("2"), badge(activity, R.id.circular_image_view_dash_fav_art));
		assertEquals(asList("1"), badge(activity, R.id.circular_image_view_dash_fav_alb));
	}

	/** A badge shares a frame with its icon, so the frame shows only the count. */
	public static java.util.List<String> badge(SidebarActivity activity, int icon) {
		// Returns every text inside the icon's parent, so comparing it with a single-item list
		// also checks that no other text shares the frame.
		return Screen.texts((View) activity.findViewById(icon).getParent());
	}
}

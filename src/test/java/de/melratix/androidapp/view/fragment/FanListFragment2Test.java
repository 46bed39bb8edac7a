/*
 * Opens artist 101 through the entity launcher and switches the spinner on the artist screen to
 * its "Fans" entry. It then checks that the fan list fragment shows the users who favour the
 * artist, and taps one to reach that user's dashboard. Row tapping uses the static helper of
 * FanListFragmentTest, and tail picks the last texts of the view.
 */
package de.melratix.androidapp.view.fragment;

import static de.melratix.androidapp.view.fragment.FanListFragmentTest.tap;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class FanListFragment2Test {
	@ClassRule public static final Backend backend = new Backend();

	/** The artist page's "Fans" lists the users who favour the artist; a fan opens that user's dashboard. */
	@Test public void artistFans() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.view(activity, Main.get(MelratixApi.class).getArtistsById(ImmutableList.of(101L)).get(0));
		// The wait also requires the spinner view itself, because it is looked up on the very next
		// line.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AlbumsFragment && activity.findViewById(R.id.ics_spinner) != null);
		Spinner spinner = (Spinner) activity.findViewById(R.id.ics_spinner);
		assertEquals("Fans", spinner.getAdapter().getItem(5));
		// Index 5 was just checked to read "Fans", so selecting it by position opens the fan list.
		spinner.setSelection(5);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof FanListFragment2 && Screen.texts(Screen.currentFragment(activity).getView()).contains("Ben Okafor"));
		// Only the last four texts are compared, a username and a display name per fan, so texts
		// earlier in the view are left out of the check.
		assertEquals(ImmutableList.of("anna", "Anna Berg", "ben", "Ben Okafor"), tail(Screen.texts(Screen.currentFragment(activity).getView()), 4));

		tap(activity, "ben");
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("ben"));
	}

	/**
	 * Returns the last n items, for example indices 2 to 6 of a six-item list when n is 4; a
	 * negative start throws if n exceeds the size.
	 */
	private static ImmutableList<String> tail(java.util.List<String> list, int n) {
		return ImmutableList.copyOf(list.subList(list.size() - n, list.size()));
	}
}

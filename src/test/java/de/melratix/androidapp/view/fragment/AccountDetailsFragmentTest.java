/*
 * Walks the account settings screens inside SidebarActivity against the Backend rule. The first
 * test goes from the dashboard into AccountDetailsFragment, opens its profile, privacy and
 * password rows in turn, pops the back stack between them, and checks each change through
 * MelratixApi. The second stops the backend server before opening the profile row and restarts it
 * in finally. openRow reaches a row's button by rendering that row through the list adapter,
 * relying on the order 0 profile, 1 privacy, 2 password.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailsFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** From the dashboard's settings: edit the profile, choose a privacy setting, change the password. */
	@Test public void profilePrivacyAndPassword() throws Exception {
		backend.loginSubscriber("anna");
		MelratixApi api = Main.get(MelratixApi.class);
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// Opening the dashboard of the user's own profile is what shows the settings button tapped
		// next.
		EntityViewLauncher.viewDashboard(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		activity.findViewById(R.id.circular_image_view_dash_settings).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AccountDetailsFragment);
		// The account details must show the subscription's end date formatted for display.
		assertTrue(Screen.texts(Screen.currentFragment(activity).getView()).contains("Dec 31, 2099"));

		openRow(activity, 0);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof MyProfileFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Cape Town"));
		// Edit switches the profile to editable fields before the city is typed, and accept saves
		// it.
		activity.findViewById(R.id.btnEdit).performClick();
		((EditText) activity.findViewById(R.id.etCity)).setText("Stellenbosch");
		activity.findViewById(R.id.btnAccept).performClick();
		// The wait ends only when the server returns the new city, which shows the save reached
		// the backend and not only the view.
		Screen.waitFor(() -> "Stellenbosch".equals(api.getPersonalSettings().getCity()));
		assertTrue(Screen.texts(Screen.currentFragment(activity).getView()).contains("Stellenbosch"));

		// Popping the back stack returns to the account details list, whose rows are used again
		// for the next screen.
		activity.getSupportFragmentManager().popBackStack();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AccountDetailsFragment);
		openRow(activity, 1);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof MyPrivacyFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("everybody"));
		activity.findViewById(R.id.btnPlayHistoryFriends).performClick();
		// Choosing friends must store the play-history setting as the string "2" on the server and
		// show "friends" as the second text in that row.
		Screen.waitFor(() -> "2".equals(api.getPersonalSettings().getPlayhistorystate()));
		assertEquals("friends", Screen.texts(activity.findViewById(R.id.relAllowPlayHistory)).get(1));

		activity.getSupportFragmentManager().popBackStack();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AccountDetailsFragment);
		openRow(activity, 2);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ChangePasswordFragment);
		((EditText) activity.findViewById(R.id.etCurrent)).setText("anna-secret");
		((EditText) activity.findViewById(R.id.etNew)).setText("anna-new");
		((EditText) activity.findViewById(R.id.etConfirm)).setText("anna-new");
		activity.findViewById(R.id.btnAccept).performClick();
		// The success toast text is compared exactly; the screen must then be back on the account
		// details list.
		Screen.waitFor(() -> "Password Successfully Changed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Screen.currentFragment(activity) instanceof AccountDetailsFragment);
		// Logging in with the new password through the API shows the change was stored, not just
		// accepted by the form.
		assertEquals("anna", api.login("anna", "anna-new").getUsername());
	}

	/** With the server unreachable, My Profile still opens and shows the username. */
	@Test public void myProfileOpensWhenTheServerCannotAnswer() throws Exception {
		backend.loginSubscriber("ben");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewSettings(activity);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AccountDetailsFragment);
		// Stopped once the account details are showing, so only the profile request meets an
		// unreachable server; the profile must still show the username.
		backend.server.stop();
		try {
			openRow(activity, 0);
			Screen.waitFor(() -> Screen.currentFragment(activity) instanceof MyProfileFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("ben"));
		} finally {
			// restart brings the shared class-rule server back even when the wait fails, so later
			// tests in the class find it running.
			backend.restart();
		}
	}

	private static void openRow(SidebarActivity activity, int row) {
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		// A new row view is built with the adapter and its button clicked, rather than a child
		// view already laid out in the ListView.
		list.getAdapter().getView(row, null, list).findViewById(R.id.buttonWidget).performClick();
	}
}

/*
 * Robolectric tests of the change-password form, reached by openForm through the account settings
 * list. type fills the current, new and confirmation fields, and each test ends by logging in with
 * the old password through the API to show that it still works.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;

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

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

/** The password form's checks: nothing is changed unless the server takes the current password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {
	/**
	 * One Backend serves the whole class; openForm logs the subscriber in.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void clearButtonsAndAMismatchedConfirmation() throws Exception {
		SidebarActivity activity = openForm();
		// Both clear buttons are pressed; the concatenated fields are empty only if both fields
		// were cleared.
		type(activity, "anna-secret", "anna-new", "anna-old");
		activity.findViewById(R.id.btnCurrentClear).performClick();
		activity.findViewById(R.id.btnNewClear).performClick();
		assertEquals("", text(activity, R.id.etCurrent) + text(activity, R.id.etNew));

		type(activity, "anna-secret", "anna-new", "anna-old");
		// The confirmation differs from the new password, so the form answers with a toast.
		activity.findViewById(R.id.btnAccept).performClick();
		assertEquals("Password confirmation does not match with new password", ShadowToast.getTextOfLatestToast());
		// A login with the old password still succeeds, so the password is unchanged.
		assertEquals("anna", Main.get(MelratixApi.class).login("anna", "anna-secret").getUsername());
	}

	@Test public void aWrongCurrentPasswordShowsTheGenericError() throws Exception {
		SidebarActivity activity = openForm();
		type(activity, "not-her-password", "anna-new", "anna-new");
		activity.findViewById(R.id.btnAccept).performClick();
		// Waits for the toast rather than asserting at once, because this failure comes from the
		// server's answer.
		Screen.waitFor(() -> activity.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("anna", Main.get(MelratixApi.class).login("anna", "anna-secret").getUsername());
	}

	private static SidebarActivity openForm() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewSettings(activity);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AccountDetailsFragment);
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		// Row 2 of the account details list is built and its button widget clicked to open the
		// password form.
		list.getAdapter().getView(2, null, list).findViewById(R.id.buttonWidget).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ChangePasswordFragment);
		return activity;
	}

	/**
	 * Fills the fields in the order current, new, confirmation.
	 */
	private static void type(SidebarActivity activity, String current, String next, String confirmation) {
		((EditText) activity.findViewById(R.id.etCurrent)).setText(current);
		((EditText) activity.findViewById(R.id.etNew)).setText(next);
		((EditText) activity.findViewById(R.id.etConfirm)).setText(confirmation);
	}

	private static String text(SidebarActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}

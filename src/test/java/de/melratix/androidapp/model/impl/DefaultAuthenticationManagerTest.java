/*
 * Logs a subscriber in, opens the account settings inside a SidebarActivity and presses the logout
 * button in the settings list, then confirms the dialog that follows. The test then checks that
 * the activity finishes and hands over to LoginActivity, that the AuthenticationManager no longer
 * reports a login, and that the stored user hash is removed from the app's preferences.
 */
package de.melratix.androidapp.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.view.activity.LoginActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.AccountDetailsFragment;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;

/** Logging out from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAuthenticationManagerTest {
	/**
	 * The class-level Backend holds the server the login and logout talk to.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void logOutFromTheAccountScreenReturnsToLoginAndForgetsTheUser() throws Exception {
		backend.loginSubscriber("anna");
		final SidebarActivity main = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewSettings(main);
		Screen.waitFor(() -> Screen.currentFragment(main) instanceof AccountDetailsFragment);
		ListView rows = ((ListFragment) Screen.currentFragment(main)).getListView();
		// Builds the fourth row straight from the list's adapter and clicks its button, so the
		// test relies on logout sitting at position 3.
		rows.getAdapter().getView(3, null, rows).findViewById(R.id.buttonWidget).performClick();
		// Logout first asks for confirmation; the positive button confirms it.
		Screen.waitFor(() -> Screen.dialog() != null);
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Screen.waitFor(() -> main.isFinishing());
		// The next activity the finishing SidebarActivity started must be LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Main.get(AuthenticationManager.class).isLoggedIn());
		// The userHash key must be removed from the preferences file, not just emptied.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("melratix", Context.MODE_PRIVATE).contains("userHash"));
	}
}

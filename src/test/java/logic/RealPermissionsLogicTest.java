/*
 * Checks which overlay the main screen shows when a user's role refuses an action. Each test sets
 * a role on the server and logs in, then mainScreenRefusing builds SidebarActivity and posts an
 * AccessDeniedEvent on the app's bus. shown() waits for the overlay's fragment, tagged with its
 * class name, and for a showing dialog. A guest is offered sign-up and a free user an upgrade,
 * each followed through a server that answers, refuses or is down.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.SignupConfirmDialogFragment;
import Permissions.SignupDialogFragment;
import Permissions.UpsellDialogFragment;
import Permissions.UserPermissions;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.view.activity.LoginActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import events.Bus;
import host.Backend;
import host.Screen;
import main.Main;
import stubs.server.ApiServerTestHooks;

/** The overlays the main screen shows when a user's role refuses an action (AccessDeniedEvent). */
@RunWith(RobolectricTestRunner.class)
public class RealPermissionsLogicTest {
	@ClassRule public static final Backend backend = new Backend();

	private static SidebarActivity mainScreenRefusing(UserPermissions permission) throws Exception {
		SidebarActivity main = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// A single main-looper round runs the work posted during setup before the event is posted.
		Screen.waitFor(() -> true);
		Main.get(Bus.class).post(new AccessDeniedEvent(permission));
		return main;
	}

	private static <T extends Fragment> T shown(final SidebarActivity main, final Class<T> overlay) throws Exception {
		// Both are required: the fragment can be in the manager before its dialog shows.
		Screen.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(overlay.getName()) != null && Screen.dialog() != null);
		return overlay.cast(main.getSupportFragmentManager().findFragmentByTag(overlay.getName()));
	}

	@Test public void aGuestSignsUpWithAFreeAddressAndIsLoggedOut() throws Exception {
		// The role is set on the server, then the login is done by hand as Backend.login does,
		// because this account's password does not follow the username-secret form that login()
		// uses.
		ApiServerTestHooks.setSubscription(backend.server, "demo_visitor", "2099-12-31T23:59:59+00:00", "guest");
		User visitor = Main.get(MelratixApi.class).login("demo_visitor", "VISITOR_PASSWORD_PLACEHOLDER");
		Main.get(AuthenticationManager.class).setUser(visitor);
		Main.get(PermissionPolicy.class).setUserRole(visitor.getSubscriptionType());
		final SidebarActivity main = mainScreenRefusing(UserPermissions.CanPlay);
		SignupDialogFragment signup = shown(main, SignupDialogFragment.class);
		// The first text names the refused permission, here playing.
		assertEquals(main.getString(R.string.play_permission), ((TextView) signup.getView().findViewById(R.id.first_text)).getText().toString());

		((EditText) signup.getView().findViewById(R.id.email)).setText("anna@example.com");
		signup.getView().findViewById(R.id.continueBtn).performClick();
		// An address the server already knows is refused with a toast and the overlay stays open
		// for another try.
		Screen.waitFor(() -> "This e-mail address is already registered".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) signup.getView().findViewById(R.id.email)).setText("dora@example.com");
		signup.getView().findViewById(R.id.continueBtn).performClick();
		SignupConfirmDialogFragment confirm = shown(main, SignupConfirmDialogFragment.class);
		confirm.getView().findViewById(R.id.continueBtn).performClick();
		// Confirming the sign-up logs the guest out, finishes the main screen and starts
		// LoginActivity.
		Screen.waitFor(() -> main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!Main.get(AuthenticationManager.class).isLoggedIn());
	}

	/** An address check the server cannot answer shows the generic error and keeps the sign-up overlay. */
	@Test public void aSignupCheckTheServerCannotAnswerKeepsTheSignupOverlay() throws Exception {
		ApiServerTestHooks.setSubscription(backend.server, "anna", "2099-12-31T23:59:59+00:00", "guest");
		backend.login("anna");
		SidebarActivity main = mainScreenRefusing(UserPermissions.CanPlay);
		SignupDialogFragment signup = shown(main, SignupDialogFragment.class);
		// Stopped after the overlay is shown, so only the address check meets the missing server.
		backend.server.stop();
		try {
			((EditText) signup.getView().findViewById(R.id.email)).setText("dora@example.com");
			signup.getView().findViewById(R.id.continueBtn).performClick();
			// Waits for either outcome, a toast or the confirm overlay, so the assertions below
			// can tell them apart.
			Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || main.getSupportFragmentManager().findFragmentByTag(SignupConfirmDialogFragment.class.getName()) != null);
		} finally {
			// restart(), unlike a plain start, brings back the accounts and sessions the server
			// had, which later tests in the class use.
			backend.restart();
		}
		assertNull(main.getSupportFragmentManager().findFragmentByTag(SignupConfirmDialogFragment.class.getName()));
		assertEquals(main.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
		// The error leaves the sign-up overlay in place.
		assertTrue(signup.isVisible());
	}

	@Test public void aFreeUserIsOfferedTheUpgradeThatTheServerRefuses() throws Exception {
		ApiServerTestHooks.setSubscription(backend.server, "anna", "2099-12-31T23:59:59+00:00", "free");
		backend.login("anna");
		SidebarActivity main = mainScreenRefusing(UserPermissions.CanPlay);
		UpsellDialogFragment upsell = shown(main, UpsellDialogFragment.class);
		assertEquals(main.getString(R.string.time_to_upgrade), ((TextView) upsell.getView().findViewById(R.id.title)).getText().toString());
		// For a free user the overlay's title asks for an upgrade and its first text names free
		// play.
		assertEquals(main.getString(R.string.free_play), ((TextView) upsell.getView().findViewById(R.id.first_text)).getText().toString());

		upsell.getView().findViewById(R.id.continueBtn).performClick();
		// The server refuses the upgrade; the app shows its generic error and the upsell overlay
		// stays.
		Screen.waitFor(() -> main.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(upsell.isVisible());
	}
}

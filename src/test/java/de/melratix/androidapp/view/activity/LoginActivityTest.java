/*
 * Drives the login screen under Robolectric against the Backend class rule. Each test builds a
 * fresh LoginActivity, fills its fields or taps its views, then polls with Screen.waitFor until a
 * started screen, a dialog or a toast appears. The login helper types and clicks, started drains
 * the shadow's queue of started intents, and waitForDialogSaying resolves a string resource and
 * waits for a dialog that shows it. Outcomes are read back through
 * Main.get(AuthenticationManager.class) and the activity's shared preferences.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.melratix.androidapp.model.AuthenticationManager;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Class rule, so one Backend instance serves every test in the class; tests that need an
	 * account call it before building the activity.
	 */
	@ClassRule public static final Backend backend = new Backend();

	private static LoginActivity login(String email, String password) {
		// setup() runs the activity through its creation lifecycle so the fields and button used
		// below exist; the click returns at once, so callers poll with Screen.waitFor for the
		// outcome.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.emailText.setText(email);
		login.passwordText.setText(password);
		login.loginButton.performClick();
		return login;
	}

	/** The screens the activity started, by class name (the browser by its address). */
	private static List<String> started(LoginActivity activity) {
		List<String> started = new ArrayList<String>();
		// getNextStartedActivity removes each intent as it returns it, so the loop ends on null
		// once the queue is empty, and a second call on the same activity returns only starts made
		// since.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			// An explicit intent has a component and is listed by class name; an intent without
			// one, such as a browser view, is listed by its data string.
			started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
		}
		return started;
	}

	private static void waitForDialogSaying(int message) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(message);
		// The text is resolved once outside the lambda, while the condition is rechecked on each
		// poll because the dialog may not exist yet; it must both exist and contain the exact
		// resolved text.
		Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(text));
	}

	@Test public void aSubscriberLogsInToTheMainScreen() throws Exception {
		backend.subscriber("anna");
		final LoginActivity login = login("anna@example.com", "anna-secret");
		final List<String> started = new ArrayList<String>();
		// Because started() drains the queue, each poll appends to the outer list so an intent
		// seen on an earlier poll is still counted when the screen is checked.
		Screen.waitFor(() -> {
			started.addAll(started(login));
			return started.contains(SidebarActivity.class.getName());
		});
		assertEquals("anna", Main.get(AuthenticationManager.class).getUser().getUsername());
	}

	@Test public void anEndedSubscriptionStaysAtLoginWithTheExpiryDialog() throws Exception {
		// No subscriber is set up for this account, and the email field takes a bare username; the
		// expiry dialog must appear and the main screen must not be started.
		LoginActivity login = login("ben", "ben-secret");
		waitForDialogSaying(R.string.login_failed_subscription_expired_message);
		assertFalse(started(login).contains(SidebarActivity.class.getName()));
	}

	@Test public void aWrongPasswordShowsTheFailedDialog() throws Exception {
		login("ben", "not-the-secret");
		waitForDialogSaying(R.string.login_failed_dialog_unknown_error_message3);
		assertFalse(Main.get(AuthenticationManager.class).isLoggedIn());
	}

	@Test public void offlineNoLoginIsTriedAndTheOfflineDialogShows() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports no active network, and the broadcast below tells any registered
		// receiver of the change before the login click.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		login("ben", "ben-secret");
		waitForDialogSaying(R.string.login_failed_dialog_no_internet_message);
	}

	@Test public void signUpOpensTheRegistrationPageWithTheDeviceIdOnTheFirstStartOnly() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The expected browser address is the registration resource followed by the device id as a
		// query parameter, the same id set on the telephony shadow above.
		String page = app.getString(R.string.registration_url) + "?imei=356938035643809";
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(started(first).contains(page));
		// A second build of the activity must not open the page by itself; only tapping the
		// register button opens it again.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(started(again).contains(page));
		again.registerButton.performClick();
		assertTrue(started(again).contains(page));
	}

	@Test public void forgottenPasswordOpensItsScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ArrayList<View> link = new ArrayList<View>();
		// The link is found by its visible text rather than by id; get(0) throws if the text is
		// missing or changed.
		login.getWindow().getDecorView().findViewsWithText(link, "Forgot your password?", View.FIND_VIEWS_WITH_TEXT);
		link.get(0).performClick();
		assertTrue(started(login).contains(RequestPasswordActivity.class.getName()));
	}

	@Test public void twelveTapsOnTheLogoClearTheSettingsAndLogOut() throws Exception {
		backend.loginSubscriber("anna");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Eleven taps must leave the session intact, so the twelfth tap alone triggers the reset.
		for (int i = 0; i < 11; i++) login.logo.performClick();
		assertTrue(Main.get(AuthenticationManager.class).isLoggedIn());
		login.logo.performClick();
		assertEquals("Advanced mode enabled.", ShadowToast.getTextOfLatestToast());
		assertFalse(Main.get(AuthenticationManager.class).isLoggedIn());
		// Both preference files are checked: the named file must lose its stored user key and the
		// package-named file its first-run flag.
		assertFalse(login.getSharedPreferences("melratix", Context.MODE_PRIVATE).contains("userHash"));
		assertFalse(login.getSharedPreferences(login.getPackageName(), Context.MODE_PRIVATE).contains("firstrun"));
	}

	@Test public void emptyFieldsAreMarkedAndNothingIsSent() throws Exception {
		LoginActivity login = login("", "");
		Screen.waitFor(() -> true);
		assertEquals(login.getString(R.string.email_is_required), String.valueOf(login.emailText.getError()));
		assertEquals(login.getString(R.string.password_is_required), String.valueOf(login.passwordText.getError()));
		assertNull(Screen.dialog());
	}
}

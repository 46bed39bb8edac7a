/*
 * Tests the forgotten-password screen against the Backend class rule. request types an address and
 * taps the request button, and dialogSaying polls until the shown dialog contains a given string
 * resource, then returns it as an AlertDialog. Each test then presses a dialog button or checks
 * whether the activity is finishing. The last test checks an empty field first, then turns
 * connectivity off within the same test before asking again.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Backend;
import host.Screen;

@RunWith(RobolectricTestRunner.class)
public class RequestPasswordActivityTest {
	@ClassRule public static final Backend backend = new Backend();

	private static RequestPasswordActivity request(String email) {
		RequestPasswordActivity activity = Robolectric.buildActivity(RequestPasswordActivity.class).setup().get();
		activity.emailText.setText(email);
		activity.requestButton.performClick();
		return activity;
	}

	private static AlertDialog dialogSaying(int message) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(message);
		Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(text));
		// The cast holds only if the shown dialog is an AlertDialog; any other Dialog type raises
		// a ClassCastException here.
		return (AlertDialog) Screen.dialog();
	}

	@Test public void aKnownAddressIsSentAResetAndTheScreenCloses() throws Exception {
		final RequestPasswordActivity activity = request("anna@example.com");
		// Pressing the positive button of the success dialog must finish the screen, and the wait
		// below polls isFinishing because the finish need not happen synchronously.
		dialogSaying(R.string.password_request_success_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> activity.isFinishing());
	}

	@Test public void anAddressWithNoAccountIsRefused() throws Exception {
		RequestPasswordActivity activity = request("nobody@example.com");
		AlertDialog dialog = dialogSaying(R.string.email_validation_failed_message);
		assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Invalid Email"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the button the refusal dialog must be gone, and the activity must not be
		// finishing.
		Screen.waitFor(() -> Screen.dialog() == null);
		assertFalse(activity.isFinishing());
	}

	@Test public void anEmptyAddressIsMarkedAndOfflineNothingIsAsked() throws Exception {
		RequestPasswordActivity activity = request("");
		// The field is checked without any wait, so the error must be set synchronously by the
		// click and no dialog may have been opened.
		assertEquals(activity.getString(R.string.email_is_required), String.valueOf(activity.emailText.getError()));
		assertNull(Screen.dialog());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		request("anna@example.com");
		dialogSaying(R.string.login_failed_dialog_no_internet_message);
	}
}

/*
 * Robolectric tests of the offline devices screen, which open() shows after setting a fixed
 * ANDROID_ID. Device slots and the reset message are read as text views and checked after each
 * action, and confirm() presses a button and then OK in the dialog it opens. The tests cover
 * registering this device and then resetting all devices, the reset button hidden after two
 * resets, and the blocking dialog shown in offline mode.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

/** The offline devices screen, as the settings' Manage row opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementFragmentTest {
	/**
	 * One Backend serves the whole class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void registerThisDeviceThenResetAll() throws Exception {
		backend.loginSubscriber("anna");
		// Registers a device through the API before the screen opens, so slot 1 is already taken.
		Main.get(MelratixApi.class).checkDevice("phone-1", "Phone One");
		SidebarActivity activity = open();
		Screen.waitFor(() -> text(activity, R.id.device1Name).equals("1. Phone One"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRegisterCurrentDevice).getVisibility());

		confirm(activity, R.id.btnRegisterCurrentDevice);
		// This device takes slot 2 under its Build.MODEL name, and its register button is then
		// hidden.
		Screen.waitFor(() -> text(activity, R.id.device2Name).equals("2. " + Build.MODEL));
		assertEquals(View.GONE, activity.findViewById(R.id.btnRegisterCurrentDevice).getVisibility());
		assertTrue(activity.getSharedPreferences("LastDateOnlinePref", 0).getBoolean("Registered", false));
		// A value above zero shows that a registration time was stored.
		assertTrue(activity.getSharedPreferences("melratix", 0).getLong("last_registered_date", 0) > 0);

		confirm(activity, R.id.btnResetOfflineDevices);
		// After the reset, slot 1 reads Available again and the message counts one of two resets
		// used.
		Screen.waitFor(() -> text(activity, R.id.device1Name).equals("1. Available") && text(activity, R.id.device_msg).contains("1 of 2"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRegisterCurrentDevice).getVisibility());
	}

	/** Both resets used: the reset button is gone. */
	@Test public void noResetOnceBothAreUsed() throws Exception {
		backend.loginSubscriber("carla");
		// Another subscriber uses both resets through the API before the screen opens.
		Main.get(MelratixApi.class).resetOfflineDevices();
		Main.get(MelratixApi.class).resetOfflineDevices();
		SidebarActivity activity = open();
		Screen.waitFor(() -> text(activity, R.id.device_msg).contains("2 of 2"));
		assertEquals(View.GONE, activity.findViewById(R.id.btnResetOfflineDevices).getVisibility());
	}

	/** In offline mode the screen asks nothing of the server and says why. */
	@Test public void offlineModeBlocksTheScreen() throws Exception {
		backend.loginSubscriber("anna");
		Main.get(UiSettings.class).activateOfflineMode();
		SidebarActivity activity = open();
		Screen.waitFor(() -> Screen.dialog() != null);
		// The dialog's decor view holds the offline notice text.
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(activity.getString(R.string.disabled_connectivity_desc)));
		// Slot 1 still shows the default text, so no device list was loaded.
		assertEquals("1. Available", text(activity, R.id.device1Name));
	}

	private static SidebarActivity open() throws Exception {
		// The fixed ANDROID_ID is set before the activity is built.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewDeviceManagement(activity, Main.get(MelratixApi.class));
		// Waits until the device layout is inflated before any test reads its views.
		Screen.waitFor(() -> activity.findViewById(R.id.device1Name) != null);
		return activity;
	}

	/** Presses the button, then OK in the confirmation it asks for. */
	private static void confirm(SidebarActivity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		// Waits until the confirmation is an AlertDialog before pressing its OK button.
		Screen.waitFor(() -> Screen.dialog() instanceof AlertDialog);
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(SidebarActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

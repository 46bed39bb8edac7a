package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Backend;
import host.Screen;

/**
 * The app started as the launcher starts it. The README's start command runs this test, which
 * prints what the screen shows. The device check is a licence gate that stays in force: on this
 * machine the start ends at its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void startFromTheLauncherEndsAtTheDeviceCheckRefusal() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Main);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Screen.waitFor(() -> Screen.dialog() != null);
		System.out.println(Screen.describe(splash));

		assertEquals("SplashActivity", splash.getClass().getSimpleName());
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(app.getString(com.solo.v2.android.R.string.generic_error)));
		assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("imeisaved", false));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}

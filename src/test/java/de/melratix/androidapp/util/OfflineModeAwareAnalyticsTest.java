/*
 * Checks the app's analytics and crash-reporting calls only by what they log. The splash start
 * must log under the Fabric, FlurryAgent and Tracker tags. The sidebar's feedback entry must start
 * an activity whose URL carries the configured app id. Turning offline mode on must end the
 * FlurryAgent session and drop its events until offline mode is turned off. Every check reads the
 * Robolectric log through Screen.logs().
 */
package de.melratix.androidapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.SplashActivity;
import de.melratix.androidapp.view.fragment.settings.UserSettingsFragment;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

/** Analytics and crash reporting through their stand-ins: Google Analytics, Flurry (quiet in offline mode), Fabric, HockeyApp. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeAwareAnalyticsTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void theStartReportsToEachService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Gives the shadow telephony manager a device id before the splash screen is set up.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(Screen.logs().stream().anyMatch(log -> log.tag.equals("Fabric")));
		assertTrue(Screen.logs().stream().anyMatch(log -> log.tag.equals("FlurryAgent") && log.msg.contains("SplashActivity")));
		assertTrue(Screen.logs().stream().anyMatch(log -> log.tag.equals("Tracker") && log.msg.contains("screenName=Splash")));

		// HockeyApp, registered by the splash screen, takes feedback from the sidebar's entry.
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		// Clicks each row whose texts include Feedback, passing the row's position as both
		// position and id.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (Screen.texts(row).contains("Feedback")) {
				menu.performItemClick(row, i, i);
			}
		}
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		// Splitting on slashes gives the scheme, an empty part and the host at indexes 0 to 2, so
		// index 6 is the fourth path segment, which must equal the configured app id.
		assertEquals(app.getString(R.string.hockeykit_app_id), feedback.getStringExtra("url").split("/")[6]);
	}

	@Test public void offlineModeEndsTheSessionAndDropsEvents() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		Main.get(UiSettings.class).activateOfflineMode();
		// The session end is logged asynchronously after offline mode is switched on, hence the
		// wait for the exact message.
		Screen.waitFor(() -> logged("FlurryAgent", "Session ended in Main"));
		// Clearing the log first means any FlurryAgent entry found afterwards came from the
		// settings screen.
		ShadowLog.clear();
		EntityViewLauncher.viewUserSettings(activity);
		// The fragment logs its event as it starts.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof UserSettingsFragment && Screen.currentFragment(activity).isResumed());
		// While offline, not a single FlurryAgent entry may appear, not only no event entry.
		assertTrue(Screen.logs().stream().noneMatch(log -> log.tag.equals("FlurryAgent")));

		Main.get(UiSettings.class).deactivateOfflineMode();
		EntityViewLauncher.viewSettings(activity);
		// Once offline mode is off, opening settings must again log an entry starting with Event
		// Fragment.
		Screen.waitFor(() -> Screen.logs().stream().anyMatch(log -> log.tag.equals("FlurryAgent") && log.msg.startsWith("Event Fragment")));
	}

	private static boolean logged(String tag, String message) throws Exception {
		// True only when one entry has exactly this tag and exactly this message, not a prefix of
		// it.
		return Screen.logs().stream().anyMatch(log -> log.tag.equals(tag) && log.msg.equals(message));
	}
}

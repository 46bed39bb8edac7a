/*
 * Tests offline mode and its expiry by moving Joda's clock. Each test logs a subscriber in,
 * switches offline mode on through the settings list, moves the clock, then pauses and resumes
 * SidebarActivity so its resume check runs. An expired check finishes the main screen and starts
 * OfflineModeActivity, whose button text depends on the cause. Because DateTimeUtils holds
 * process-wide static state, realTime() puts the system clock back after each test.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Days;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.melratix.androidapp.view.activity.OfflineModeActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

/**
 * Offline mode as the settings switch it on, and its expiry: after 21 days, or once the
 * subscription has ended, the main screen gives way to OfflineModeActivity, whose button claims
 * the session anew. Time passes by moving the app's clock (Joda's, which TimeProvider reads).
 */
@RunWith(RobolectricTestRunner.class)
public class RealOfflineModeLogicTest {
	@ClassRule public static final Backend backend = new Backend();

	@After public void realTime() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test public void offlineModeExpiresAfter21DaysAndAClaimRenewsIt() throws Exception {
		backend.loginSubscriber("anna");
		ActivityController<SidebarActivity> sidebar = Robolectric.buildActivity(SidebarActivity.class).setup();
		switchOfflineModeOn(sidebar.get());
		assertTrue(Main.get(UiSettings.class).isOfflineModeActive());

		later(20);
		// Twenty days is inside the 21-day limit, so the resume check lets the screen stay.
		sidebar.pause().resume();
		assertFalse(sidebar.get().isFinishing());

		// The offset counts from real time and replaces the earlier one: this is 22 days ahead,
		// not 42.
		later(22);
		sidebar.pause().resume();
		Intent shown = shadowOf(sidebar.get()).getNextStartedActivity();
		assertEquals(OfflineModeActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(sidebar.get().isFinishing());

		// The activity is built from the recorded intent itself, so whatever extras it carries
		// reach OfflineModeActivity.
		OfflineModeActivity expired = Robolectric.buildActivity(OfflineModeActivity.class, shown).setup().get();
		// Expiry by time shows offline_mode_expires_btn, while an ended subscription shows
		// subscription_expires_btn.
		assertEquals(expired.getString(R.string.offline_mode_expires_btn), Screen.texts(expired.findViewById(R.id.button)).get(0));
		expired.findViewById(R.id.button).performClick();
		Screen.waitFor(() -> expired.isFinishing());
		// A successful claim finishes the expired screen, returns to the main screen and leaves
		// offline mode on.
		assertEquals(SidebarActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Main.get(UiSettings.class).isOfflineModeActive());
		// Forty days is 18 past the claim made at day 22, under 21, so the claim restarted the
		// count from that point.
		later(40);
		assertFalse(Robolectric.buildActivity(SidebarActivity.class).setup().get().isFinishing());
	}

	/** A subscription that ends while offline ends offline mode too, long before its 21 days. */
	@Test public void anEndedSubscriptionEndsOfflineMode() throws Exception {
		backend.loginSubscriber("anna");
		// The fixed clock lies past the end of the subscription that Backend.subscriber sets.
		DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2100-01-01T00:00:00Z").getMillis());
		ActivityController<SidebarActivity> sidebar = Robolectric.buildActivity(SidebarActivity.class).setup();
		switchOfflineModeOn(sidebar.get());
		DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2100-01-01T00:10:00Z").getMillis());
		sidebar.pause().resume();
		// Only ten minutes after switching on, well short of 21 days, the ended subscription alone
		// ends offline mode.
		assertTrue(sidebar.get().isFinishing());
		OfflineModeActivity expired = Robolectric.buildActivity(OfflineModeActivity.class, shadowOf(sidebar.get()).getNextStartedActivity()).setup().get();
		assertEquals(expired.getString(R.string.subscription_expires_btn), Screen.texts(expired.findViewById(R.id.button)).get(0));
	}

	/** Without a connection the claim fails: the screen stays, with its button, and offline mode stays on. */
	@Test public void aFailedClaimKeepsTheOfflineModeScreen() throws Exception {
		backend.loginSubscriber("anna");
		ActivityController<SidebarActivity> sidebar = Robolectric.buildActivity(SidebarActivity.class).setup();
		switchOfflineModeOn(sidebar.get());
		later(22);
		sidebar.pause().resume();
		OfflineModeActivity expired = Robolectric.buildActivity(OfflineModeActivity.class, shadowOf(sidebar.get()).getNextStartedActivity()).setup().get();
		// With the server down, the claim cannot reach it and fails.
		backend.server.stop();
		try {
			expired.findViewById(R.id.button).performClick();
			// The button hides as soon as the claim starts and shows again once it has failed.
			assertEquals(View.GONE, expired.findViewById(R.id.button).getVisibility());
			Screen.waitFor(() -> expired.findViewById(R.id.button).getVisibility() == View.VISIBLE);
		} finally {
			// Restarted in finally on the class's port, so the server stays usable even when an
			// assertion above throws.
			backend.server.start(Backend.PORT);
		}
		assertFalse(expired.isFinishing());
		assertTrue(Main.get(UiSettings.class).isOfflineModeActive());
	}

	private static void switchOfflineModeOn(SidebarActivity activity) throws Exception {
		EntityViewLauncher.viewUserSettings(activity);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ListFragment);
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		// Row 1 of the settings adapter is the offline-mode switch; a fresh row view from getView
		// is clicked rather than a row on screen.
		list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick();
	}

	/** The app's clock stands the given number of days ahead of now. */
	private static void later(int days) {
		// Replaces any earlier offset rather than adding to it.
		DateTimeUtils.setCurrentMillisOffset(Days.days(days).toStandardDuration().getMillis());
	}
}

/*
 * Drives push messaging under Robolectric against the test Backend. One test logs a subscriber in,
 * opens the main screen and runs the service it asked for, until a registration success shows in
 * the log. The other sends a C2DM receive broadcast, then checks the one notification it posts and
 * the splash-screen intent behind it. Both poll with Screen.waitFor before checking.
 */
package push_notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;

/** Push messages: the main screen registers the device for them, and an incoming one leads through the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
	/**
	 * A ClassRule, so both tests in this class use one Backend instance.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void mainScreenRegistersTheDeviceForPushMessages() throws Exception {
		backend.loginSubscriber("anna");
		Robolectric.buildActivity(SidebarActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		// Robolectric records each service start instead of running it; this takes the recorded
		// starts in order until it finds the MessageReceivingService one.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !started.getComponent().getClassName().equals(MessageReceivingService.class.getName()));

		// The recorded intent is handed to a built service and only create is called on it;
		// nothing else runs this service.
		Robolectric.buildService(MessageReceivingService.class, started).create();
		Screen.waitFor(() -> Screen.logs().stream().anyMatch(log -> log.tag.equals("DefaultMelratixApi")
				&& log.msg.equals("Push Notification Registration was Successful")));
	}

	@Test public void incomingPushShowsANotificationThatOpensTheSplashScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("resource_type", "tips_and_tricks").putExtra("alert", "Try offline mode"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Screen.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Try offline mode", shadowOf(notification).getContentText().toString());
		// The notification's PendingIntent is unwrapped through its shadow to the intent it would
		// start, which must point at the splash screen and carry the push's resource_type on.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("de.melratix.androidapp.view.activity.SplashActivity", opened.getComponent().getClassName());
		assertEquals("tips_and_tricks", opened.getStringExtra("resource_type"));
	}
}

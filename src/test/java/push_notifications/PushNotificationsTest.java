package push_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;

/** Push messages: the main screen registers the device for them, and an incoming one leads through the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void mainScreenRegistersTheDeviceForPushMessages() throws Exception {
		backend.loginSubscriber("anna");
		Robolectric.buildActivity(SidebarActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !started.getComponent().getClassName().equals(MessageReceivingService.class.getName()));

		Robolectric.buildService(MessageReceivingService.class, started).create();
		Screen.waitFor(() -> logs().stream().anyMatch(log -> log.tag.equals("DefaultMelratixApi")
				&& log.msg.equals("Push Notification Registration was Successful")));
	}

	/** ShadowLog.getLogs() returns Robolectric's relocated Guava list, so it is called by name. */
	@SuppressWarnings("unchecked")
	private static List<ShadowLog.LogItem> logs() throws Exception {
		return (List<ShadowLog.LogItem>) ShadowLog.class.getMethod("getLogs").invoke(null);
	}

	@Test public void incomingPushShowsANotificationThatOpensTheSplashScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("resource_type", "tips_and_tricks").putExtra("alert", "Try offline mode"));
		Screen.waitFor(() -> true);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Try offline mode", shadowOf(notification).getContentText().toString());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("de.melratix.androidapp.view.activity.SplashActivity", opened.getComponent().getClassName());
		assertEquals("tips_and_tricks", opened.getStringExtra("resource_type"));

		// The splash screen keeps the tip for the main screen, which shows it once the user is in.
		Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
		backend.loginSubscriber("anna");
		Robolectric.buildActivity(SidebarActivity.class).setup();
		Screen.waitFor(() -> Screen.dialog() != null);
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).containsAll(Arrays.asList("Tips and Tricks", "Try offline mode")));
	}
}

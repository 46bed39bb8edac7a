/*
 * Starts the main screen for a logged-in subscriber, with realistic installer-package lookup, and
 * checks that its notification check never opens NotificationActivity. This is checked once with
 * the partner package installed and once without it. assertStaysOnTheMainScreen waits for
 * AsyncTask's pool to drain, runs the main looper once more, and then inspects every activity
 * start recorded so far.
 */
package logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;

import java.util.concurrent.ThreadPoolExecutor;

import activities.GrantFileAccessActivityTest;
import de.melratix.androidapp.view.activity.NotificationActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;

/** Who is asked to move to the partner app: only users of that partner who have it installed. */
@RunWith(RobolectricTestRunner.class)
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
public class RealNotificationLogicTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void usersOfAnotherPartnerAreNotAsked() throws Exception {
		// Installs an app under the package name that the export_target_package resource gives.
		GrantFileAccessActivityTest.installPartnerApp(RuntimeEnvironment.getApplication().getString(R.string.export_target_package));
		backend.loginSubscriber("anna");
		assertStaysOnTheMainScreen();
	}

	@Test public void withoutThePartnerAppNobodyIsAsked() throws Exception {
		backend.loginSubscriber("carla");
		assertStaysOnTheMainScreen();
	}

	/** The main screen starts, its notification check runs to its end, and no NotificationActivity follows. */
	private static void assertStaysOnTheMainScreen() throws Exception {
		SidebarActivity sidebar = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The check is done only when no task is running and none is queued.
		Screen.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// A finished task posts its result step to the main looper, so the looper runs once more
		// before the outcome is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sidebar.isFinishing());
		// Drains every recorded start; an empty queue passes.
		for (Intent started; (started = shadowOf(sidebar).getNextStartedActivity()) != null; ) {
			assertNotEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
		}
	}
}

/*
 * Covers the steps SplashActivity takes after its device check, using the Backend class rule plus
 * a second ApiServer on port 80 that answers the version check. refusedSplash builds the activity,
 * waits for the refusal dialog and dismisses it; call invokes one private step by reflection;
 * nextStarted waits for and removes the next started intent. The version host is started once for
 * the class, reset to the current version before each test and stopped at the end. Tests that need
 * other versions set them after the @Before reset.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

import Permissions.PermissionPolicy;
import Permissions.UserPermissions;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.util.StorageUtils;
import host.Backend;
import host.Screen;
import main.Main;
import stubs.server.ApiServer;
import stubs.server.ApiServerTestHooks;

/**
 * The start behind the device check, which refuses on this machine (LauncherTest): each test lets
 * the check refuse, then calls the steps that follow it on the same splash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	/**
	 * Class rule shared by every test; its login and loginSubscriber calls prepare the session
	 * that the doLogin step then reads.
	 */
	@ClassRule public static final Backend backend = new Backend();
	/** The version check's host, www.musicservice.example, is this machine's port 80 (stubs/server/hosts). */
	private static final ApiServer versionHost = new ApiServer();

	/**
	 * Port 80 must be bindable in the test process; if start throws, no test in the class runs.
	 */
	@BeforeClass public static void startVersionHost() throws Exception {
		versionHost.start(80);
	}

	/** The catalogue's own versions: this build is the newest. */
	@Before public void currentVersion() {
		// In the tests below, raising only the first value gives the optional upgrade and raising
		// both gives the forced one, so equal values here mean no upgrade.
		ApiServerTestHooks.setVersion(versionHost, "1.0(1)", "1.0(1)");
	}

	@AfterClass public static void stopVersionHost() {
		versionHost.stop();
	}

	private static SplashActivity refusedSplash(Intent intent) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// The device check refuses here, so a dialog is expected; dismissing it leaves the
		// activity open for the reflected steps.
		Screen.waitFor(() -> Screen.dialog() != null);
		Screen.dialog().dismiss();
		return splash;
	}

	private static void call(SplashActivity splash, String name) throws Exception {
		// getDeclaredMethod finds only a no-argument method declared on SplashActivity itself, so
		// a renamed or parameterised step fails with NoSuchMethodException.
		Method m = SplashActivity.class.getDeclaredMethod(name);
		// setAccessible lets the test call a private step; an exception thrown inside the step
		// arrives wrapped in InvocationTargetException.
		m.setAccessible(true);
		m.invoke(splash);
	}

	private static Intent nextStarted(final SplashActivity splash) throws Exception {
		// peek waits without consuming, then get removes the intent, so the next call sees the
		// following start.
		Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test public void pastTheDeviceCheckStorageAndVersionCheckLeadToLogin() throws Exception {
		SplashActivity splash = refusedSplash(null);
		// With equal versions from the @Before hook, the storage step is expected to pass through
		// the version check and on to login.
		call(splash, "checkStorage");
		Intent next = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// A normal start carries no loggedout extra; the ended-subscription test below expects it.
		assertFalse(next.hasExtra("loggedout"));
		assertTrue(splash.isFinishing());
	}

	@Test public void optionalUpgradeOffersCancelOnToLogin() throws Exception {
		ApiServerTestHooks.setVersion(versionHost, "1.1(2)", "1.0(1)");
		final SplashActivity splash = refusedSplash(null);
		call(splash, "shouldCheckVersion");
		Screen.waitFor(() -> Screen.dialog() != null);
		AlertDialog dialog = (AlertDialog) Screen.dialog();
		assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("A new version of the app is available."));
		// The negative button of the optional upgrade dialog must continue to login.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test public void forcedUpgradeOffersOnlyTheDownload() throws Exception {
		ApiServerTestHooks.setVersion(versionHost, "2.0(5)", "2.0(5)");
		final SplashActivity splash = refusedSplash(null);
		call(splash, "shouldCheckVersion");
		Screen.waitFor(() -> Screen.dialog() != null);
		AlertDialog dialog = (AlertDialog) Screen.dialog();
		// A forced upgrade hides the negative button, leaving download as the only choice.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = nextStarted(splash);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://www.musicservice.example/download", download.getDataString());
		// After the download intent no other screen, such as login, may have been started.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test public void anUnreachableVersionServiceDoesNotBlockLogin() throws Exception {
		// Stopping the version host makes its request fail; finally restarts it on port 80 so
		// later tests find it even if the assertion fails.
		versionHost.stop();
		try {
			SplashActivity splash = refusedSplash(null);
			call(splash, "shouldCheckVersion");
			assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		} finally {
			versionHost.start(80);
		}
	}

	@Test public void aRunningSubscriptionOpensTheMainScreenWithItsRole() throws Exception {
		backend.loginSubscriber("anna");
		// The role is set to guest first, so the assertion shows that doLogin replaced it with a
		// role under which CanPlay is allowed.
		Main.get(PermissionPolicy.class).setUserRole("guest");
		SplashActivity splash = refusedSplash(null);
		call(splash, "doLogin");
		assertEquals(SidebarActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(Main.get(PermissionPolicy.class).isAllowed(UserPermissions.CanPlay));
	}

	@Test public void anEndedSubscriptionLogsOutAndSaysSoAtLogin() throws Exception {
		backend.login("ben");
		SplashActivity splash = refusedSplash(null);
		call(splash, "doLogin");
		Intent next = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// getIntExtra returns the default 0 when the extra is absent, so reading 1 proves the
		// logout was signalled.
		assertEquals(1, next.getIntExtra("loggedout", 0));
		assertFalse(Main.get(AuthenticationManager.class).isLoggedIn());
	}

	@Test public void anUpsellPushOpensTheAccountPageOfTheSession() throws Exception {
		backend.login("ben");
		SplashActivity splash = refusedSplash(new Intent().putExtra("resource_type", "upsell_post_expiry"));
		// The uuid is read from the current session, and the expected account page carries it as a
		// query parameter.
		String uuid = Main.get(MelratixApi.class).getCurrentSession().uuid;
		assertEquals("https://www.account-portal.example/za/MyAccount?uuid=" + uuid, nextStarted(splash).getDataString());
	}

	@Test public void oldTrackFoldersAreMovedIntoTheCurrentLayout() throws Exception {
		SplashActivity splash = refusedSplash(null);
		File current = StorageUtils.getInternalDirectory(splash);
		// The old location is the current internal directory path with the package name replaced
		// by the literal older package name; a tracks folder and one file are made there so the
		// structure check reports true.
		File old = new File(current.getAbsolutePath().replace(splash.getPackageName(), "de.melratix.androidapp"));
		new File(old, "tracks").mkdirs();
		assertTrue(new File(old, "tracks/301.mp3").createNewFile());
		assertTrue(StorageUtils.hasWrongTrackDirectoryStructure(splash));
		// After the move the file must exist under the current directory, and the whole old
		// directory must be gone, not just emptied.
		splash.moveContentToCorrectStructure(splash);
		assertTrue(new File(current, "tracks/301.mp3").exists());
		assertFalse(old.exists());
	}
}

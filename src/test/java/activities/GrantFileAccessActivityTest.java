/*
 * Drives the whole hand-over in Robolectric against a shared Backend. It installs a fake partner
 * package, logs in a subscriber, downloads, and then follows sidebar, notification and partner
 * launch in turn. Finally it checks what GrantFileAccessActivity returns: a tracks directory whose
 * file decodes to the served bytes, a non-empty database file and the storage-medium setting.
 */
package activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.common.io.ByteStreams;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.codec.CodecInputStream;
import de.melratix.androidapp.util.codec.impl.DoubleXORCodec;
import de.melratix.androidapp.view.activity.NotificationActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;
import main.Main;

/**
 * The move to the partner app: with the partner app installed, a user of the partner is shown the
 * migration notification; its button opens the partner app, which asks GrantFileAccessActivity for
 * the downloads and everything needed to read them.
 */
@RunWith(RobolectricTestRunner.class)
public class GrantFileAccessActivityTest {
	/**
	 * A class rule, so one Backend is set up before any test in the class and serves all of them.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void theMigrationNotificationLeadsToTheExportOfTheDownloads() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String partner = app.getString(R.string.export_target_package);
		// Installed before the sidebar is built, so the partner package is already known when the
		// sidebar runs.
		installPartnerApp(partner);
		backend.loginSubscriber("carla");
		DownloadServiceTest.download(203L);

		SidebarActivity sidebar = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// Waits until the sidebar is finishing; only then is its next started activity read and
		// expected to be the notification.
		Screen.waitFor(sidebar::isFinishing);
		Intent shown = shadowOf(sidebar).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
		// Built from the exact intent the sidebar started, so the notification gets the same
		// extras.
		NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, shown).setup().get();
		assertEquals("Your music is moving", Screen.texts(notification.findViewById(R.id.title)).get(0));
		notification.findViewById(R.id.button).performClick();
		// Only the package is compared, so any launchable component of the partner passes.
		assertEquals(partner, shadowOf(notification).getNextStartedActivity().getComponent().getPackageName());

		// Built with no extras; its result is read right after setup, so the export must have set
		// it by then.
		Activity export = Robolectric.buildActivity(GrantFileAccessActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
		Intent result = shadowOf(export).getResultIntent();
		File tracks = new File(((Uri) result.getParcelableExtra("com.melratix.KEY_TRACKS")).getPath());
		// ISO-8859-1 maps each byte to one char and back, so the key bytes reach DoubleXORCodec
		// unchanged, which a multi-byte charset such as UTF-8 would not guarantee.
		String key2 = new String(result.getByteArrayExtra("com.melratix.KEY_ENCRYPTION_KEY2"), "ISO-8859-1");
		// The reference bytes are fetched from the backend's URL for the same track id, without
		// any codec.
		byte[] original = read(new URL(Main.get(TokenManager.class).generateUrlForTrackId(308, false)).openStream());
		// The stored file is decoded with the app's secret and the returned second key; equal
		// bytes show the receiver gets everything needed to read the download.
		assertArrayEquals(original, read(new CodecInputStream(new FileInputStream(new File(tracks, "track_308")), new DoubleXORCodec(app.getString(R.string.secret), key2))));
		// Only non-emptiness is checked; the database contents are not inspected.
		assertTrue(new File(((Uri) result.getParcelableExtra("com.melratix.KEY_DB_FILE")).getPath()).length() > 0);
		// The settings bundle carries storage_medium as an int, expected to equal Internal's
		// value.
		assertEquals(Preferences.StorageMedium.Internal.getValue(), result.getBundleExtra("com.melratix.KEY_SP_BUNDLE").getInt("storage_medium"));
	}

	/** The partner app as the system knows it: a package with a launcher activity. */
	public static void installPartnerApp(String packageName) {
		// Registers the package, sets com.android.vending as its installer and gives it a launcher
		// activity, so the app under test can both find the partner and start it.
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages.installPackage(info);
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(packageName, "com.android.vending");
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launch intent for a package resolves against ACTION_MAIN with CATEGORY_LAUNCHER, so
		// without this filter the partner could not be started.
		packages.addIntentFilterForActivity(main, launcher);
	}

	private static byte[] read(InputStream in) throws Exception {
		// try-with-resources closes the stream even when reading fails; ByteStreams reads to the
		// end.
		try (InputStream stream = in) {
			return ByteStreams.toByteArray(stream);
		}
	}
}

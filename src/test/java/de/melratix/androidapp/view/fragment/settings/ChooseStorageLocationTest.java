/*
 * Runs with the SdCard shadow in place of DetectStorageMedia.getExternalMounts, so the app sees
 * exactly one SD card, backed by a temporary folder. Each test marks external storage mounted,
 * logs in and downloads an album onto internal storage, then opens user settings and ticks the
 * storage row, which raises a confirmation AlertDialog. Confirming moves the songs to the card and
 * switches the preference and StorageManager's track folder over to it; cancelling leaves both as
 * they were. The expected card path is built from SdCard.mount, which the shadow sets.
 */
package de.melratix.androidapp.view.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.DetectStorageMedia;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import domain.models.Album;
import host.Backend;
import host.Screen;
import main.Main;

/** The storage location setting on a device with an SD card, whose downloaded songs move with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChooseStorageLocationTest.SdCard.class)
public class ChooseStorageLocationTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void choosingTheSdCardCopiesTheDownloadedSongsThere() throws Exception {
		Album album = downloadAlbum(201L);
		File internal = Main.get(StorageManager.class).getTrackCache();
		// The song's bytes are read before the move so the copy on the card can be compared with
		// them afterwards.
		byte[] song = Files.readAllBytes(new File(internal, "track_302").toPath());
		SidebarActivity activity = openSettings();
		storageRow(activity).findViewById(R.id.checkbox).performClick();
		// Waiting for the copy warning text makes sure it is the storage confirmation that is up,
		// not some other dialog.
		Screen.waitFor(() -> Screen.dialog() instanceof AlertDialog && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(activity.getString(R.string.copy_warning_external)));
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The album has three downloaded songs, so "3 of 3" marks a finished, complete copy.
		Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("3 of 3 files copied."));

		// The expected folder follows the app-specific external layout
		// Android/data/<package>/files under the mount, with tracks beneath it.
		File sd = new File(SdCard.mount, "Android/data/" + activity.getPackageName() + "/files/tracks");
		assertArrayEquals(song, Files.readAllBytes(new File(sd, "track_302").toPath()));
		// The internal folder is empty, so the songs were moved and not only copied.
		assertEquals(0, internal.listFiles().length);
		assertEquals(Preferences.StorageMedium.External.getValue(), Main.get(SharedPreferences.class).getInt("storage_medium", 0));
		assertEquals(sd, Main.get(StorageManager.class).getTrackCache());
		// All three downloaded songs must still be found through the download records after the
		// move.
		assertEquals(3, Main.get(DownloadManager.class).getDownloadedEntities(Main.get(TracksDb.class).getContainerTracks(album)).size());
	}

	/** Cancelling the copy keeps the songs where they are and the setting as it was. */
	@Test public void cancellingTheCopyKeepsInternalStorage() throws Exception {
		downloadAlbum(203L);
		SidebarActivity activity = openSettings();
		storageRow(activity).findViewById(R.id.checkbox).performClick();
		Screen.waitFor(() -> Screen.dialog() instanceof AlertDialog);
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Nothing visible changes after a cancel, so the main looper is drained to let any posted
		// work run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Preferences.StorageMedium.Internal.getValue(), Main.get(SharedPreferences.class).getInt("storage_medium", 0));
		assertEquals(3, Main.get(StorageManager.class).getTrackCache().listFiles().length);
	}

	private static SidebarActivity openSettings() throws Exception {
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewUserSettings(activity);
		// The settings screen is opened directly through EntityViewLauncher, not through the
		// sidebar.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ListFragment);
		return activity;
	}

	/**
	 * Finds the row by its label rather than by position; a missing row fails the test with an
	 * AssertionError.
	 */
	private static View storageRow(SidebarActivity activity) {
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Screen.texts(row).contains(activity.getString(R.string.user_external_storage))) return row;
		}
		throw new AssertionError("no storage row");
	}

	/** anna, on a device whose SD card is mounted, downloads the album onto internal storage. */
	private static Album downloadAlbum(long id) throws Exception {
		// Set before login so the app sees a mounted card from its start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend.loginSubscriber("anna");
		return DownloadServiceTest.download(id);
	}

	/** The device's SD card: a card mount that /proc/mounts would list, here a new folder for each test's app. */
	@Implements(DetectStorageMedia.class)
	public static class SdCard {
		/**
		 * Package-visible so the tests can build the expected path; getExternalMounts assigns it.
		 */
		static File mount;
		private static Object app;

		@Implementation
		public static List<String> getExternalMounts() throws Exception {
			// Robolectric creates a new application for each test, so the identity check gives
			// each test a new folder while repeated calls within one test return the same mount;
			// nanoTime keeps folder names unique.
			if (app != RuntimeEnvironment.getApplication()) {
				app = RuntimeEnvironment.getApplication();
				mount = RuntimeEnvironment.getTempDirectory().create("sdcard" + System.nanoTime()).toFile();
			}
			// A new single-entry list is returned on every call.
			List<String> mounts = new ArrayList<String>();
			mounts.add(mount.getAbsolutePath());
			return mounts;
		}
	}
}

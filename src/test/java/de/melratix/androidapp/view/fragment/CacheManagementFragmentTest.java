/*
 * Robolectric tests of the settings rows for cached and downloaded songs and of the cache
 * management screen. settings() opens the settings list, row() finds a row by its title string,
 * and store() creates a sparse track file of a given size with a matching download table entry, so
 * usage figures are known in advance. One test clears cached songs, another clears downloaded
 * songs, and each checks that the other kind of file survives. The remaining test checks that the
 * screen's checkboxes and seek bar write their values into CacheSettings.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.settings.UserSettingsFragment;
import domain.models.Track;
import host.Backend;
import host.Screen;
import main.Main;
import settings.CacheSettings;

/** The settings rows for cached and downloaded songs, and the cache management screen behind the first. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagementFragmentTest {
	/**
	 * One Backend serves the whole class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void cacheManagementShowsTheCachedSongsAndClearsThem() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = settings();
		// A 3 MiB cached file and a 2 MiB downloaded file; the usage shown below counts only the
		// cached one, so it reads 3 MB.
		File cached = store(301, DownloadStatus.CACHED, 3);
		File download = store(302, DownloadStatus.DOWNLOADED, 2);

		row(activity, R.string.cache_management).findViewById(R.id.buttonWidget).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof CacheManagementFragment);
		TextView usage = (TextView) activity.findViewById(R.id.tvCurrentCacheUsage);
		assertEquals("3 MB", usage.getText().toString());

		activity.findViewById(R.id.btnClearAllCachedData).performClick();
		confirm();
		// After confirming, usage reads 0 MB, the cached file and its table entry are gone, and
		// the downloaded file is kept.
		assertEquals("0 MB", usage.getText().toString());
		assertFalse(cached.exists());
		assertTrue(Main.get(DownloadDb.class).getCachedTracks().isEmpty());
		assertTrue(download.exists());
	}

	@Test public void itsChoicesAreWhatThePlayerReadsBeforeCaching() throws Exception {
		backend.loginSubscriber("anna");
		// Fixed storage figures for external storage, registered before the screen is built.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000000, 5242880, 5242880);
		SidebarActivity activity = settings();
		row(activity, R.string.cache_management).findViewById(R.id.buttonWidget).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof CacheManagementFragment);
		CacheSettings settings = Main.get(CacheSettings.class);
		CheckBox caching = (CheckBox) activity.findViewById(R.id.cbEnableAutoCaching);
		CheckBox radio = (CheckBox) activity.findViewById(R.id.cbCacheRadio);
		// By default caching is on and the radio checkbox is enabled but unchecked.
		assertTrue(caching.isChecked() && settings.isCachingEnabled() && radio.isEnabled());
		assertFalse(radio.isChecked() || settings.isRadioCachingEnabled());
		assertEquals("20", ((TextView) activity.findViewById(R.id.tvMaxCacheUsage)).getText().toString());
		assertEquals("2", ((TextView) activity.findViewById(R.id.tvSelectedCacheUsage)).getText().toString());

		radio.performClick();
		assertTrue(settings.isRadioCachingEnabled());
		((SeekBar) activity.findViewById(R.id.sbSelectedUsage)).setProgress(50);
		// Progress 50 shows 10, half of the maximum of 20 shown above, while getSelectedUsage
		// stores the raw progress value of 50.
		assertEquals("10", ((TextView) activity.findViewById(R.id.tvSelectedCacheUsage)).getText().toString());
		assertEquals(50, settings.getSelectedUsage());
		caching.performClick();
		// Turning caching off also disables the radio checkbox.
		assertFalse(settings.isCachingEnabled() || radio.isEnabled());
	}

	@Test public void spaceUsedShowsTheDownloadedSongsAndClearsThem() throws Exception {
		backend.loginSubscriber("anna");
		// Here 5 MiB are downloaded and 2 MiB cached; the summary shows only the 5.
		File download = store(302, DownloadStatus.DOWNLOADED, 5);
		File cached = store(301, DownloadStatus.CACHED, 2);
		SidebarActivity activity = settings();
		View row = row(activity, R.string.space_used);
		assertEquals(activity.getString(R.string.space_used_summary, 5), ((TextView) row.findViewById(R.id.summary)).getText().toString());

		row.findViewById(R.id.buttonWidget).performClick();
		confirm();
		// The summary is read again from the same row view after clearing and now shows 0.
		assertEquals(activity.getString(R.string.space_used_summary, 0), ((TextView) row.findViewById(R.id.summary)).getText().toString());
		assertFalse(download.exists());
		assertTrue(cached.exists());
	}

	/** The settings list on the main screen. */
	private static SidebarActivity settings() throws Exception {
		// The "fragment" extra makes the activity open the settings list directly.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SidebarActivity.class).putExtra("fragment", UserSettingsFragment.class.getName());
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class, intent).setup().get();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof UserSettingsFragment);
		return activity;
	}

	/** The settings row with this title. */
	private static View row(SidebarActivity activity, int title) {
		// Each row is built with getView(i, null, list), so rows that are not laid out are found
		// too; a click on the returned view runs that row's listeners. If no title matches, an
		// AssertionError names the missing row.
		ListView list = ((UserSettingsFragment) Screen.currentFragment(activity)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (activity.getString(title).equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no settings row " + activity.getString(title));
	}

	private static void confirm() throws Exception {
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> Screen.dialog() == null);
	}

	/** A track file of so many MiB (sparse), with its status in the download table. */
	private static File store(long id, DownloadStatus status, int mebibytes) throws Exception {
		// The file is named by the track's cache key inside the storage manager's track cache
		// directory.
		Track track = Main.get(MelratixApi.class).getTracksById(ImmutableList.of(id)).get(0);
		File file = new File(Main.get(StorageManager.class).getTrackCache(), track.getCacheKey());
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength grows the file without writing data; with 1024L the product is computed as
			// a long, so 5 gives 5,242,880 bytes without int overflow.
			out.setLength(mebibytes * 1024L * 1024);
		}
		// The track is stored and added as a cached download first; only then is its status set,
		// so a DOWNLOADED file starts as a cached entry and is changed.
		Main.get(TracksDb.class).storeTracks(ImmutableList.of(track));
		Main.get(DownloadDb.class).addCachedDownload(track, null, "low");
		Main.get(DownloadDb.class).setTrackStatus(track, status);
		return file;
	}
}

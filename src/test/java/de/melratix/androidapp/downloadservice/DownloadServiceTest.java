/*
 * Drives downloads end to end against the class's Backend server: the album page's download button
 * or DownloadManager.downloadTracks queues the tracks, and runDownloadService takes the start
 * intent the app sent for DownloadService and runs that service until DownloadDb reports no active
 * downloads. Results are checked as files in StorageManager's track cache, read back through
 * CodecInputStream where their content matters, and as DownloadDb status and the page's button
 * state. The app's objects come from Main.get and carry state between calls, so each test logs a
 * user in before anything else. onWifiWithInternalStorage, download and runDownloadService are
 * public static so other tests can reuse them.
 */
package de.melratix.androidapp.downloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import Permissions.UpsellDialogFragment;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.util.codec.CodecInputStream;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import domain.models.Album;
import downloads.covers.CoverDownloader;
import images.SizeHint;
import host.Backend;
import host.Screen;
import main.Main;

/**
 * Downloads as the album page starts them and DownloadService carries them out: the files are
 * stored scrambled with the codec in the track folder. The device is on Wi-Fi with its internal
 * storage chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * One Backend serves every test in the class, which is why each test begins with its own
	 * login.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void downloadAnAlbumFromItsPage() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = albumPage(201L);
		Album album = album(201L);
		CoverDownloader covers = Main.get(CoverDownloader.class);
		// Gives the file system under the cover folder 1000 total, free and available blocks, so
		// any free-space check on that path sees room for the cover.
		ShadowStatFs.registerStats(new File(covers.getCoverFilePathFor(album, SizeHint.LIST)).getParent(), 1000, 1000, 1000);
		activity.findViewById(R.id.downloadImage).performClick();
		// The click only queues the tracks; this run of the service does the fetching and returns
		// once nothing is active.
		runDownloadService();

		// Each of the album's three tracks must be stored as track_ plus its id, with at least one
		// byte.
		for (String name : new String[] {"track_301", "track_302", "track_303"}) {
			assertTrue(name, new File(Main.get(StorageManager.class).getTrackCache(), name).length() > 0);
		}
		assertEquals(DownloadStatus.OFFLINE, Main.get(DownloadDb.class).getContainerStatus(album));
		// The button's tag turns to Boolean.TRUE once the album is stored offline.
		assertEquals(Boolean.TRUE, activity.findViewById(R.id.downloadImage).getTag());
		// The album's cover is kept for offline use, and is not taken for a playlist with the same id.
		assertTrue(covers.hasCoverFor(album, SizeHint.LIST));
		assertFalse(covers.hasCoverFor(new PlaylistBuilder().id(201L).title("Mix").build(), SizeHint.LIST));
	}

	@Test public void anInterruptedDownloadResumesWhereItsPartialFileEnds() throws Exception {
		backend.loginSubscriber("anna");
		onWifiWithInternalStorage();
		// The track's plain bytes, fetched straight from the URL the TokenManager builds; a null
		// codec makes read return the stream as is.
		byte[] original = read(new URL(Main.get(TokenManager.class).generateUrlForTrackId(302, false)).openStream(), null);
		File tracks = Main.get(StorageManager.class).getTrackCache();
		// The first 10000 bytes, encoded with the Codec and written as track_302.busy, look like a
		// download cut off at that point.
		byte[] head = Arrays.copyOf(original, 10000);
		Main.get(Codec.class).encode(head, 0, head.length);
		try (FileOutputStream out = new FileOutputStream(new File(tracks, "track_302.busy"))) {
			out.write(head);
		}

		download(201L);
		// Decoded through the Codec, the finished file must equal the whole track, so the download
		// went on from the partial file's end rather than starting over or dropping its head.
		assertArrayEquals(original, read(new FileInputStream(new File(tracks, "track_302")), Main.get(Codec.class)));
		// The .busy file must be gone once the track is complete.
		assertFalse(new File(tracks, "track_302.busy").exists());
	}

	@Test public void theNotificationPausesAndResumesDownloading() throws Exception {
		backend.loginSubscriber("anna");
		onWifiWithInternalStorage();
		Context app = RuntimeEnvironment.getApplication();
		// Started with the action PauseAction, the service pauses downloading and posts
		// notification 1001; startCommand passes flags 0 and start id 1.
		DownloadService service = Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).setAction("PauseAction")).create().startCommand(0, 1).get();
		Notification paused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		assertEquals("Downloads Paused", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Queued while paused, the album's three tracks stay active instead of being fetched.
		Main.get(DownloadManager.class).downloadTracks(album(203L));
		assertEquals(3, Main.get(DownloadDb.class).getActiveDownloadCount());

		// The paused notification's first action carries the intent that resumes; it goes back to
		// the same service with start id 2, and the queue then drains.
		service.onStartCommand(shadowOf(paused.actions[0].actionIntent).getSavedIntent(), 0, 2);
		Screen.waitFor(() -> Main.get(DownloadDb.class).getActiveDownloadCount() == 0);
		// The default of true makes a missing key fail the check as well as a key still set to
		// true.
		assertFalse(Main.get(SharedPreferences.class).getBoolean("DownloadingPaused", true));
		assertTrue(new File(Main.get(StorageManager.class).getTrackCache(), "track_309").exists());
	}

	/** Role free may not download: the album page offers the upsell and queues nothing. */
	@Test public void aUserWithoutSubscriptionGetsTheUpsellInsteadOfDownloads() throws Exception {
		// A plain login rather than loginSubscriber leaves the user without a subscription.
		backend.login("ben");
		SidebarActivity activity = albumPage(201L);
		activity.findViewById(R.id.downloadImage).performClick();
		// The upsell is found by its class name, which serves as its fragment tag.
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(UpsellDialogFragment.class.getName()) != null);
		assertEquals(0, Main.get(DownloadDb.class).getActiveDownloadCount());
	}

	/** Three other devices hold carla's offline music: the page says so and queues nothing. */
	@Test public void theDeviceLimitStopsTheDownload() throws Exception {
		backend.loginSubscriber("carla");
		for (String other : new String[] {"phone-1", "phone-2", "tablet-3"}) {
			// Registers each of the three other device ids with the server, passing the same
			// string for both arguments.
			Main.get(MelratixApi.class).checkDevice(other, other);
		}
		SidebarActivity activity = albumPage(201L);
		activity.findViewById(R.id.downloadImage).performClick();
		Screen.waitFor(() -> Screen.dialog() != null);
		// The dialog's visible texts must include the device restriction title.
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("Device Restricted"));
		assertEquals(0, Main.get(DownloadDb.class).getActiveDownloadCount());
	}

	/**
	 * Opens the given album's page in a SidebarActivity on Wi-Fi with internal storage, and
	 * returns once the download button exists.
	 */
	private static SidebarActivity albumPage(long id) throws Exception {
		onWifiWithInternalStorage();
		// A fixed ANDROID_ID gives this device the same id in every test.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.view(activity, album(id));
		Screen.waitFor(() -> activity.findViewById(R.id.downloadImage) != null);
		return activity;
	}

	/** The device is on Wi-Fi, with its internal storage chosen for downloads. */
	public static void onWifiWithInternalStorage() {
		Context app = RuntimeEnvironment.getApplication();
		// The active network becomes a connected, available Wi-Fi network with subtype 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// commit writes at once, so the storage choice is in place before any download reads it.
		Main.get(SharedPreferences.class).edit().putInt("storage_medium", Preferences.StorageMedium.Internal.getValue()).commit();
	}

	/** Downloads the album as MarkForDownloadTask starts it: queued by the DownloadManager, then fetched by DownloadService. */
	public static Album download(long id) throws Exception {
		onWifiWithInternalStorage();
		Album album = album(id);
		Main.get(DownloadManager.class).downloadTracks(album);
		runDownloadService();
		return album;
	}

	private static Album album(long id) throws Exception {
		// Asks the server for the album by id; get(0) throws if the server returns no album for
		// it.
		return Main.get(MelratixApi.class).getAlbumsById(ImmutableList.of(id)).get(0);
	}

	/** Runs the DownloadService that the app asked to start, as the system would, until the queue is empty. */
	public static void runDownloadService() throws Exception {
		// A one-element array lets the lambda below hand the found intent out.
		final Intent[] start = new Intent[1];
		Screen.waitFor(() -> {
			Intent next;
			// Drains started-service intents until one for DownloadService turns up; intents for
			// other services are taken and dropped, and those after the match are left for later.
			while (start[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				start[0] = next.getComponent().getClassName().equals(DownloadService.class.getName()) ? next : null;
			}
			return start[0] != null;
		});
		// A fresh service built on that intent runs onCreate, then onStartCommand with flags 0 and
		// start id 1.
		Robolectric.buildService(DownloadService.class, start[0]).create().startCommand(0, 1);
		Screen.waitFor(() -> Main.get(DownloadDb.class).getActiveDownloadCount() == 0);
	}

	private static byte[] read(InputStream in, Codec codec) throws Exception {
		// With no codec the raw stream is read and closed as is; with one, the bytes are decoded
		// through a CodecInputStream, and that wrapper is what gets closed.
		try (InputStream stream = codec == null ? in : new CodecInputStream(in, codec)) {
			return ByteStreams.toByteArray(stream);
		}
	}
}

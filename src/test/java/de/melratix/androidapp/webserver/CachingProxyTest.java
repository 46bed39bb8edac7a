/*
 * Exercises the local caching proxy behind PlayerService. start() logs in, fakes the free space of
 * the track folder with ShadowStatFs, binds the service through PlayerRig and builds
 * SidebarActivity. Tests play tracks or fetch proxy URLs with read(), which optionally sends a
 * Range header and checks the status and Content-Range; the expected bytes come straight from the
 * backend's stream URL. A track listed by DownloadDb.getCachedTracks marks caching as finished.
 * store() plants sparse files with a status and a play count, so cache upkeep has candidates to
 * evict or keep.
 */
package de.melratix.androidapp.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.db.TrackUsageDb;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import domain.models.Track;
import domain.models.TrackUsage;
import events.Bus;
import host.Backend;
import host.Screen;
import main.Main;

/**
 * Streaming through the local caching proxy inside PlayerService: a streamed track is stored
 * scrambled in the track folder as it plays, and from then on served from there; cache upkeep
 * evicts the least played cached tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class CachingProxyTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void aStreamedTrackIsCachedAsItPlaysAndThenServedFromTheCache() throws Exception {
		PlayerController player = start(1000000);
		Track track = track(301);
		player.playTracks(ImmutableList.of(track), null, 0);
		File cached = new File(Main.get(StorageManager.class).getTrackCache(), "track_301");
		// Caching counts as done once DownloadDb lists the track; the file's contents are checked
		// only after that.
		Screen.waitFor(() -> Main.get(DownloadDb.class).getCachedTracks().contains(track));

		byte[] original = read(Main.get(TokenManager.class).generateUrlForTrackId(301, false), 0);
		// Same length but different bytes: the cached file holds the track in scrambled form.
		assertEquals(original.length, cached.length());
		assertFalse(Arrays.equals(original, java.nio.file.Files.readAllBytes(cached.toPath())));
		String local = Main.get(DownloadManager.class).generateUrlForTrack(track);
		assertTrue(local, local.startsWith("http://127.0.0.1:") && local.endsWith("/localDownloaded/301"));
		// The downloaded handler serves the original bytes, so it unscrambles the cached file on
		// the way out.
		assertArrayEquals(original, read(local, 0));
	}

	@Test public void bothHandlersAnswerARangeWithTheRestOfTheTrack() throws Exception {
		start(1000000);
		Track track = track(302);
		Main.get(TracksDb.class).storeTracks(ImmutableList.of(track));
		String stream = Main.get(TokenManager.class).generateUrlForTrackId(302, false);
		byte[] original = read(stream, 0);
		byte[] tail = Arrays.copyOfRange(original, 1000, original.length);
		String caching = Main.get(CachingTracksManager.class).generateCachingUrlForTrack(stream, track, "low");
		assertTrue(caching, caching.contains("/localCaching/?originalUrl="));
		// A range from 1000 through the caching URL returns exactly the bytes from offset 1000 to
		// the end.
		assertArrayEquals(tail, read(caching, 1000));

		// A full read through the caching URL is what stores the track; the range is then repeated
		// on the downloaded handler.
		assertArrayEquals(original, read(caching, 0));
		Screen.waitFor(() -> Main.get(DownloadDb.class).getCachedTracks().contains(track));
		assertArrayEquals(tail, read(Main.get(DownloadManager.class).generateUrlForTrack(track), 1000));
	}

	@Test public void withoutFreeSpaceATrackStreamsUncached() throws Exception {
		// 1000 free blocks of 4 KiB are 4,096,000 bytes, about 3.9 MiB, too little for the cache
		// to store the track.
		PlayerController player = start(1000);
		player.playTracks(ImmutableList.of(track(303)), null, 0);
		Screen.waitFor(() -> {
			// Each poll advances the main looper by one second so buffering progresses; 100
			// percent means the whole track has been fetched.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return player.getPlaybackProgress().bufferPercent == 100;
		});
		assertTrue(Main.get(DownloadDb.class).getCachedTracks().isEmpty());
		assertFalse(new File(Main.get(StorageManager.class).getTrackCache(), "track_303").exists());
	}

	@Test public void radioTracksAreCachedOnlyWithRadioCaching() throws Exception {
		PlayerController player = start(1000000);
		// Artist radio plays are not cached while the CacheRadio preference is unset.
		player.playArtistRadioTracks(ImmutableList.of(track(301)), null, track(301));
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return player.getPlaybackProgress().bufferPercent == 100;
		});
		assertTrue(Main.get(DownloadDb.class).getCachedTracks().isEmpty());

		// commit writes synchronously, so the setting is in place before the next radio play
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("CachePref", 0).edit().putBoolean("CacheRadio", true).commit();
		Track track = track(302);
		player.playArtistRadioTracks(ImmutableList.of(track), null, track);
		Screen.waitFor(() -> Main.get(DownloadDb.class).getCachedTracks().contains(track));
	}

	@Test public void upkeepEvictsTheLeastPlayedCachedTrackOverTheLimitAndKeepsDownloads() throws Exception {
		start(1000000);
		// Three files of 600 MiB each; the cached ones have 2 and 1 plays, and the download has 0
		// plays but must survive because only cached tracks are evicted.
		File often = store(track(301), DownloadStatus.CACHED, 2);
		File once = store(track(302), DownloadStatus.CACHED, 1);
		File download = store(track(303), DownloadStatus.DOWNLOADED, 0);

		// Starting playback of the track with 2 plays triggers upkeep and raises its count to 3;
		// the track with 1 play is the least played cached one and goes.
		Main.get(Bus.class).post(new TrackPlayStartedEvent(track(301), null, true));
		Screen.waitFor(() -> !once.exists());
		assertTrue(often.exists());
		assertTrue(download.exists());
		assertEquals(3, Main.get(TrackUsageDb.class).getTrackUsage(track(301)).getPlayCount());
	}

	/** The main screen and the player service, as the app runs them, with this much free space (in 4 KiB blocks). */
	private static PlayerController start(int freeBlocks) throws Exception {
		backend.loginSubscriber("anna");
		// Total 2,000,000 blocks of 4 KiB, about 7.6 GiB; with 1,000,000 free, about 3.8 GiB is
		// available.
		ShadowStatFs.registerStats(Main.get(StorageManager.class).getTrackCache(), 2000000, freeBlocks, freeBlocks);
		PlayerService service = PlayerRig.bindPlayerService();
		Robolectric.buildActivity(SidebarActivity.class).setup();
		// The bound service is returned as the PlayerController that the tests play through.
		return service;
	}

	private static Track track(long id) throws Exception {
		return Main.get(MelratixApi.class).getTracksById(ImmutableList.of(id)).get(0);
	}

	/** A track file of 600 MiB (sparse) with its status, played so many times. */
	private static File store(Track track, DownloadStatus status, int plays) throws Exception {
		// Named by the track's cache key inside the track folder, where the cache looks for the
		// file.
		File file = new File(Main.get(StorageManager.class).getTrackCache(), track.getCacheKey());
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength extends the file without writing data: 600 × 1024 × 1024 = 629,145,600
			// bytes.
			out.setLength(600L * 1024 * 1024);
		}
		Main.get(TracksDb.class).storeTracks(ImmutableList.of(track));
		DownloadDb db = Main.get(DownloadDb.class);
		db.addCachedDownload(track, null, "low");
		// Set after addCachedDownload, so the requested status replaces the one that call records.
		db.setTrackStatus(track, status);
		Main.get(TrackUsageDb.class).storeTrackUsage(new TrackUsage(track.getId(), plays, plays));
		return file;
	}

	private static byte[] read(String url, int from) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (from > 0) {
			connection.setRequestProperty("Range", "bytes=" + from + "-");
		}
		// A range request must get 206 Partial Content, and a plain one 200.
		assertEquals(from > 0 ? 206 : 200, connection.getResponseCode());
		if (from > 0) {
			assertEquals("bytes " + from + "-" + (from + connection.getContentLengthLong() - 1) + "/*", connection.getHeaderField("Content-Range"));
		}
		try (InputStream in = connection.getInputStream()) {
			return ByteStreams.toByteArray(in);
		}
	}
}

package de.melratix.androidapp.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.common.io.ByteStreams;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.playerservice.MediaPlayerController;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import domain.models.Album;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class OfflineRequestHandlerTest {
	@ClassRule public static final Backend backend = new Backend();

	/** A downloaded track plays from the local server, which decodes it as it was streamed. */
	@Test public void aDownloadedTrackPlaysFromTheLocalServer() throws Exception {
		backend.loginSubscriber("anna");
		Album album = DownloadServiceTest.download(201L);
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		PlayerController player = ((PlayerService.LocalBinder) service.onBind(new Intent())).getService();
		PlayerStateMachine sm = Main.get(PlayerStateMachine.class);
		// The service first restores the last session's list and modes.
		playUntil(sm, () -> Main.get(MediaPlayerController.class).getRepeatMode() != null);
		player.playTracks(Main.get(TracksDb.class).getContainerTracks(album), album, 1);
		playUntil(sm, () -> sm.getPlayerStatus() == PlayerStatus.Playing && player.getPlaybackProgress().duration > 0);

		assertEquals("Lantern Song", sm.getCurrentTrack().getTitle());
		String local = Main.get(DownloadManager.class).generateUrlForTrack(sm.getCurrentTrack());
		assertTrue(local, local.matches("http://127\\.0\\.0\\.1:\\d+/localDownloaded/302"));
		assertArrayEquals(read(Main.get(TokenManager.class).generateUrlForTrackId(302, false)), read(local));
	}

	/** Lets play time pass in small steps on the main looper and the state machine until the condition holds. */
	private static void playUntil(PlayerStateMachine sm, Callable<Boolean> condition) throws Exception {
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			shadowOf(sm.obtainMessage(0).getTarget().getLooper()).idle();
			return condition.call();
		});
	}

	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return ByteStreams.toByteArray(in);
		}
	}
}

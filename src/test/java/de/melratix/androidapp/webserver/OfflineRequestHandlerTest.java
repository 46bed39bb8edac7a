/*
 * Downloads an album through DownloadServiceTest.download, then plays its tracks through a
 * PlayerRig starting at index 1. PlayerRig.until waits until the state machine reports Playing and
 * a known duration. The current track's local URL is then fetched and compared byte for byte with
 * the backend's stream URL. read() opens a plain URL stream and reads it to the end.
 */
package de.melratix.androidapp.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import domain.models.Album;
import host.Backend;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class OfflineRequestHandlerTest {
	@ClassRule public static final Backend backend = new Backend();

	/** A downloaded track plays from the local server, which decodes it as it was streamed. */
	@Test public void aDownloadedTrackPlaysFromTheLocalServer() throws Exception {
		backend.loginSubscriber("anna");
		Album album = DownloadServiceTest.download(201L);
		PlayerRig rig = new PlayerRig();
		PlayerStateMachine sm = rig.sm;
		// Index 1 starts with the album's second track, which is expected to be Lantern Song,
		// served as id 302.
		rig.player.playTracks(Main.get(TracksDb.class).getContainerTracks(album), album, 1);
		// A positive duration shows the media actually opened, not just that the state changed.
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing && rig.player.getPlaybackProgress().duration > 0);

		assertEquals("Lantern Song", sm.getCurrentTrack().getTitle());
		String local = Main.get(DownloadManager.class).generateUrlForTrack(sm.getCurrentTrack());
		assertTrue(local, local.matches("http://127\\.0\\.0\\.1:\\d+/localDownloaded/302"));
		// The reference bytes come straight from the backend's stream URL for the same id.
		assertArrayEquals(read(Main.get(TokenManager.class).generateUrlForTrackId(302, false)), read(local));
	}

	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return ByteStreams.toByteArray(in);
		}
	}
}

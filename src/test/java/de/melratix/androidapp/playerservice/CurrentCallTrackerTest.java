/*
 * Checks the one-stream-per-account rule through a PlayerRig: a second device logs in by posting
 * to the backend's access-token endpoint, and the test then starts playback itself, which must
 * take the session back for this device. A second login by the other device then takes the session
 * again, and the next track, started by the player on its own once the first stream ends, must
 * stop instead of playing.
 */
package de.melratix.androidapp.playerservice;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import host.Backend;
import main.Main;

/**
 * One stream per account: a start by the user claims the session; a track that starts by itself
 * only reads it, and stops when another device has taken it.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentCallTrackerTest {
	/**
	 * The class-level Backend issues the device sessions both logins compete for.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void userStartClaimsTheSessionAndAnotherDeviceTakingItStopsPlayback() throws Exception {
		backend.loginSubscriber("anna");
		// This device's session id, compared below with the server's current session.
		String ours = Main.get(AuthenticationManager.class).getUser().getDeviceSession();
		MelratixApi api = Main.get(MelratixApi.class);
		PlayerRig rig = new PlayerRig();
		// The other device holds the session before playback starts.
		anotherDeviceLogsIn();

		rig.player.playTracks(PlayerRig.tracks(301L, 302L, 303L), null, 0);
		PlayerRig.until(() -> rig.playing("Open Road"));
		// Playback the user started must make this device's session the server's current one
		// again.
		PlayerRig.until(() -> ours.equals(api.getCurrentSession().getSessionIdentifier()));

		anotherDeviceLogsIn();
		// 4500 ms runs past the end of the first 4 s stream, so the next track starts by itself.
		PlayerRig.play(4500);
		PlayerRig.until(() -> rig.sm.getPlayerStatus() == PlayerStatus.Stopped);
		// The player stopped on the second track, Lantern Song, which only read the session.
		assertEquals("Lantern Song", rig.sm.getCurrentTrack().getTitle());
	}

	private static void anotherDeviceLogsIn() throws Exception {
		// Logs the same account in from a second device, named tablet, by posting the login form
		// straight to the backend's access-token endpoint; any status but 200 fails the test.
		HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + Backend.PORT + "/api/get_single_access_token.json").openConnection();
		login.setRequestMethod("POST");
		login.setDoOutput(true);
		login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = login.getOutputStream()) {
			out.write("user_session[email]=anna@example.com&user_session[password]=anna-secret&device_or_application=tablet".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, login.getResponseCode());
	}
}

package de.melratix.androidapp.playerservice;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.api.MelratixApi;
import domain.models.Track;
import host.Backend;
import main.Main;
import stubs.server.ApiServerTestHooks;

/** Charting plays: 30 s of play, or 30 % of a shorter track, count for the global chart. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTrackerTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void aPlayOver30PercentOfAShortTrackReachesTheChart() throws Exception {
		backend.loginSubscriber("anna");
		// Open Road made 6 s long: its 4 s stream passes 30 % (1.8 s); Lantern Song's 187 s need 30 s.
		ApiServerTestHooks.setTrackLength(backend.server, 301L, 6);
		MelratixApi api = Main.get(MelratixApi.class);
		PlayerRig rig = new PlayerRig();
		rig.player.playTracks(PlayerRig.tracks(302L, 301L, 303L), null, 0);
		PlayerRig.until(() -> rig.playing("Lantern Song"));
		PlayerRig.play(4500);
		PlayerRig.until(() -> rig.playing("Open Road"));
		PlayerRig.play(4500);
		PlayerRig.until(() -> rig.playing("Harbour Lights"));

		// The stored plays go out as each next track starts; only Open Road's charts.
		PlayerRig.until(() -> chartPlayings(api, 301L) == 121);
		assertEquals(95, chartPlayings(api, 302L));
	}

	private static int chartPlayings(MelratixApi api, long trackId) throws Exception {
		for (Track track : api.getChartTracks("top")) {
			if (track.getId() == trackId) return track.getPlayingsCount();
		}
		return -1;
	}
}

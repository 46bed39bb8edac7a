package de.melratix.androidapp.playerservice;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.joda.time.DateTimeUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.api.MelratixApi;
import host.Backend;
import main.Main;

/**
 * Play reporting: each started track is reported and withdrawn when it stops before 15 s of play
 * (TrackPlayingTracker); the play times are stored and sent in batches (PlayTimeTracker).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPlayingTrackerTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void reportsPlaysAndWithdrawsThoseUnder15Seconds() throws Exception {
		backend.loginSubscriber("anna");
		MelratixApi api = Main.get(MelratixApi.class);
		PlayerRig rig = new PlayerRig();
		rig.player.playTracks(PlayerRig.tracks(301L, 302L), null, 0);
		rig.until(() -> rig.playing("Open Road"));
		rig.until(() -> api.getPlayHistory().equals(ImmutableList.of(301L)));

		// Open Road's 4 s end under 15 s: its report is withdrawn and Lantern Song's made. Open
		// Road's play time is stored, then sent when Lantern Song starts.
		rig.play(4500);
		rig.until(() -> rig.playing("Lantern Song"));
		rig.until(() -> api.getPlayHistory().equals(ImmutableList.of(302L)));
		rig.until(() -> api.getMyCharts().size() == 1 && api.getMyCharts().get(0).getId() == 301L);

		// By the tracker's clock Lantern Song plays 20 s before the list ends: its report stays.
		try {
			DateTimeUtils.setCurrentMillisOffset(20000);
			rig.play(4500);
			rig.until(() -> rig.sm.getPlayerStatus() == PlayerStatus.Stopped);
			Thread.sleep(500);
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
		assertEquals(ImmutableList.of(302L), api.getPlayHistory());
	}
}

package de.melratix.androidapp.playerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTimeUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import events.Bus;
import host.Backend;
import main.Main;

/**
 * Play reporting: each started track is reported and withdrawn when it stops before 15 s of play
 * (TrackPlayingTracker); the play times are stored and sent in batches (PlayTimeTracker).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPlayingTrackerTest {
	@ClassRule public static final Backend backend = new Backend();

	private final List<PlayerStatus> delivered = Collections.synchronizedList(new ArrayList<PlayerStatus>());

	@Test public void reportsPlaysAndWithdrawsThoseUnder15Seconds() throws Exception {
		backend.loginSubscriber("anna");
		MelratixApi api = Main.get(MelratixApi.class);
		PlayerRig rig = new PlayerRig();
		rig.player.playTracks(PlayerRig.tracks(301L, 302L), null, 0);
		PlayerRig.until(() -> rig.playing("Open Road"));
		PlayerRig.until(() -> api.getPlayHistory().equals(ImmutableList.of(301L)));

		// Open Road's 4 s end under 15 s: its report is withdrawn and Lantern Song's made. Open
		// Road's play time is stored, then sent when Lantern Song starts.
		PlayerRig.play(4500);
		PlayerRig.until(() -> rig.playing("Lantern Song"));
		PlayerRig.until(() -> api.getPlayHistory().equals(ImmutableList.of(302L)));
		PlayerRig.until(() -> api.getMyCharts().size() == 1 && api.getMyCharts().get(0).getId() == 301L);

		// By the tracker's clock Lantern Song plays 20 s before the list ends: its report stays.
		Main.get(Bus.class).register(this);
		try {
			DateTimeUtils.setCurrentMillisOffset(20000);
			PlayerRig.play(4500);
			PlayerRig.until(() -> delivered.contains(PlayerStatus.Stopped));
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
		// The tracker has had the stop; a withdrawal that it sent then has run before these tasks.
		runTasksQueuedBefore(rig.service.trackPlayingTracker.executorService);
		assertEquals(ImmutableList.of(302L), api.getPlayHistory());
	}

	/** The bus hands each change to its subscribers at once: once this one has it, so has the tracker. */
	@Subscribe public void playerStateChanged(PlayerStateChangedEvent event) {
		delivered.add(event.newStatus);
	}

	/**
	 * Returns once every task given to the app's executor before has run: its pool (MelratixModule)
	 * has three threads, and all three are then at these.
	 */
	private static void runTasksQueuedBefore(ExecutorService executor) throws Exception {
		int threads = 3;
		CountDownLatch allThreads = new CountDownLatch(threads);
		for (int i = 0; i < threads; i++) {
			executor.submit(() -> {
				allThreads.countDown();
				return allThreads.await(20, TimeUnit.SECONDS);
			});
		}
		assertTrue(allThreads.await(20, TimeUnit.SECONDS));
	}
}

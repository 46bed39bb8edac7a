/*
 * Exercises casting from the main screen. mainScreen logs a subscriber in, binds the player
 * service and builds SidebarActivity; castDevice picks route 1 of the MediaRouter. The tests then
 * poll the static flags SidebarActivity.applicationStarted and mIsPlaying together with the
 * PlayerStateMachine. Because the router and those flags outlive one test, the @After method
 * reselects route 0 so the next test starts on the phone.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.google.android.gms.cast.Cast;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.TimeUnit;

import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import host.Backend;
import host.Screen;
import main.Main;

/** Casting from the main screen: a cast device picked as the media route plays the player's list. */
@RunWith(RobolectricTestRunner.class)
public class SidebarActivityCastTest {
	@ClassRule public static final Backend backend = new Backend();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Routes are looked up by position: index 0 is treated as the phone and index 1 as the cast
	 * device.
	 */
	private final MediaRouter router = MediaRouter.getInstance(app);
	/**
	 * Set by mainScreen, so a test that uses it must call mainScreen first.
	 */
	private PlayerService player;

	@After public void pickThePhone() {
		// Runs after each test even when it fails, so a selected cast route never leaks into the
		// next test.
		router.getRoutes().get(0).select();
	}

	@Test public void theCastDevicePlaysTheListAndStopsWhenThePhoneIsPickedAgain() throws Exception {
		mainScreen();
		for (long track : new long[] {301, 302}) {
			// Gives each track's stream address a 3000 ms duration in the metadata shadow, so
			// playback can reach the end of each track as the looper is idled below.
			ShadowMediaMetadataRetriever.addMetadata(Main.get(TokenManager.class).generateUrlForTrackId(track, false), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		}
		castDevice().select();
		Screen.waitFor(() -> SidebarActivity.applicationStarted);

		// The tracks are fetched through the API by id, so the titles checked below come from the
		// backend's catalogue.
		player.playTracks(Main.get(MelratixApi.class).getTracksById(ImmutableList.of(301L, 302L)), null, 0);
		PlayerStateMachine sm = Main.get(PlayerStateMachine.class);
		Screen.waitFor(() -> SidebarActivity.mIsPlaying && sm.getPlayerStatus() == PlayerStatus.Playing);
		assertEquals("Open Road", sm.getCurrentTrack().getTitle());
		assertEquals(0, player.getPlaybackProgress().bufferPercent);

		Screen.waitFor(() -> {
			// Each poll advances the main looper's clock by one second so scheduled playback work
			// runs; without it simulated time would not move and the track would never change.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return "Lantern Song".equals(sm.getCurrentTrack().getTitle()) && SidebarActivity.mIsPlaying;
		});
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// After the last track ends the player must stop rather than loop, and the activity's
			// playing flag must clear too.
			return sm.getPlayerStatus() == PlayerStatus.Stopped && !SidebarActivity.mIsPlaying;
		});

		// Picking the phone must clear applicationStarted at once; reselecting the cast device
		// must start the receiver again.
		router.getRoutes().get(0).select();
		assertFalse(SidebarActivity.applicationStarted);
		castDevice().select();
		Screen.waitFor(() -> SidebarActivity.applicationStarted);
		assertTrue("the receiver application was stopped at the teardown", SidebarActivity.wasLaunched);
	}

	@Test public void volumeKeysStepTheCastVolume() throws Exception {
		SidebarActivity activity = mainScreen();
		castDevice().select();
		Screen.waitFor(() -> SidebarActivity.applicationStarted);
		// The starting volume is read after the receiver starts; each volume key must move it by
		// 0.1, checked with a 0.001 tolerance for floating-point rounding.
		double volume = Cast.CastApi.getVolume(SidebarActivity.mApiClient);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume - 0.1, Cast.CastApi.getVolume(SidebarActivity.mApiClient), 0.001);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume, Cast.CastApi.getVolume(SidebarActivity.mApiClient), 0.001);
	}

	/** A subscriber on the main screen, with the player service running. */
	private SidebarActivity mainScreen() throws Exception {
		backend.loginSubscriber("anna");
		player = PlayerRig.bindPlayerService();
		// Login and service binding come before the build, so both are in place while the activity
		// sets up.
		return Robolectric.buildActivity(SidebarActivity.class).setup().get();
	}

	/** The cast device, as the system's route picker offers it. */
	private MediaRouter.RouteInfo castDevice() {
		// Relies on the cast device being listed second, after the phone route.
		return router.getRoutes().get(1);
	}
}

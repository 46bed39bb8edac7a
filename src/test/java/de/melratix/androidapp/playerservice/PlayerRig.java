package de.melratix.androidapp.playerservice;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.common.collect.ImmutableList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import de.melratix.androidapp.model.api.MelratixApi;
import domain.models.Track;
import host.Screen;
import main.Main;

/**
 * The player service started as PlayerControllerProvider starts it, and the waiting its tests
 * need. The stand-in streams are 4 s long; play time moves with the main looper's clock.
 */
public final class PlayerRig {
	public final PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
	public final PlayerController player = ((PlayerService.LocalBinder) service.onBind(new Intent())).getService();
	public final PlayerStateMachine sm = Main.get(PlayerStateMachine.class);

	public PlayerRig() throws Exception {
		// The service restores the last session's list and modes first.
		until(() -> Main.get(MediaPlayerController.class).getRepeatMode() != null);
	}

	/** A player service that each bind to PlayerService reaches, as the screens bind it. */
	public static PlayerService bindPlayerService() {
		Application app = RuntimeEnvironment.getApplication();
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
		return service;
	}

	static ImmutableList<Track> tracks(Long... ids) throws Exception {
		return Main.get(MelratixApi.class).getTracksById(ImmutableList.copyOf(ids));
	}

	boolean playing(String title) {
		return sm.getPlayerStatus() == PlayerStatus.Playing && title.equals(sm.getCurrentTrack().getTitle())
				&& player.getPlaybackProgress().duration > 0;
	}

	/** Lets the given play time pass on the player. */
	public static void play(int milliseconds) {
		ShadowLooper.idleMainLooper(milliseconds, MILLISECONDS);
		shadowOf(Main.get(PlayerStateMachine.class).obtainMessage(0).getTarget().getLooper()).idle();
	}

	/** Waits for the stream threads and the state machine, the player's clock moving in small steps. */
	public static void until(Callable<Boolean> condition) throws Exception {
		Screen.waitFor(() -> {
			play(10);
			return condition.call();
		});
	}
}

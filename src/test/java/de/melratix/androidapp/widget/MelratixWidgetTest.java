/*
 * Drives the home-screen widgets against the test backend. place() registers a widget with the
 * shadow AppWidgetManager and, for the first widget, starts MelratixWidgetService from the service
 * intent that creating it queued. play() logs a subscriber in and starts two tracks through the
 * bound PlayerService. view() forces a provider update and returns the rendered views, and tap()
 * clicks a button and hands the resulting intent to the running service by hand, because
 * Robolectric only records started-service intents. Each test waits on the player status or the
 * service's widget state before it checks texts and drawables.
 */
package de.melratix.androidapp.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.playerservice.MelratixWidgetService;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import de.melratix.androidapp.playerservice.RepeatMode;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.SplashActivity;
import host.Backend;
import host.Screen;
import main.Main;

/** The home-screen widgets 4x1 and 4x2: what they show of the player, and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class MelratixWidgetTest {
	/**
	 * Started once for the whole class rather than per test, so every test here talks to the same
	 * server.
	 */
	@ClassRule public static final Backend backend = new Backend();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used both to create widgets and to read back the views the home screen would show for them.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * JUnit builds a new instance for each test, so this starts null and the test's first place()
	 * builds a fresh service; removeWidgets relies on every test calling place().
	 */
	private ServiceController<MelratixWidgetService> widgetService;
	private PlayerController player;

	/**
	 * Ends this test's service so its state and looper work cannot reach the next test.
	 */
	@After public void removeWidgets() {
		widgetService.destroy();
	}

	@Test public void widgetsShowThePlayingTrackAndTheirButtonPauses() throws Exception {
		int big = place(MelratixWidget4x2.class, R.layout.widget_4x2_layout);
		int small = place(MelratixWidget4x1.class, R.layout.widget_4x1_layout);
		play();

		// Texts come from visible views in layout order, track name first: the 4x2 layout shows
		// the two further texts separately, while the 4x1 joins them with " - ".
		assertEquals(Arrays.asList("Open Road", "The Copper Lanterns", "Lamplight Roads"), Screen.texts(view(big)));
		assertEquals(Arrays.asList("Open Road", "The Copper Lanterns - Lamplight Roads"), Screen.texts(view(small)));
		// While the player plays, the play button carries the pause drawable.
		assertEquals(R.drawable.widget_player_pause, image(view(small), R.id.widget_player_play));

		tap(view(small), R.id.widget_player_play);
		Screen.waitFor(() -> status() == PlayerStatus.Paused);
		// The tap was on the small widget but the big one is checked, since both render from the
		// one service state; view() re-renders it first.
		assertEquals(R.drawable.widget_player_play, image(view(big), R.id.widget_player_play));
	}

	@Test public void shuffleTogglesAndRepeatCyclesFromWhatTheWidgetShows() throws Exception {
		int big = place(MelratixWidget4x2.class, R.layout.widget_4x2_layout);
		play();

		tap(view(big), R.id.widget_shuffle_button);
		Screen.waitFor(() -> MelratixWidgetService.getWidgetState().isShuffle());
		assertEquals(R.drawable.player_shuffle_on, image(view(big), R.id.widget_shuffle_button));
		// Shuffle started off and repeat starts at REPEAT_OFF; each tap advances one step, so
		// three taps go ALL, ONE and back to OFF.
		for (RepeatMode mode : Arrays.asList(RepeatMode.REPEAT_ALL, RepeatMode.REPEAT_ONE, RepeatMode.REPEAT_OFF)) {
			// view() re-renders before every tap, so each click's intent is built from the state
			// the widget currently shows.
			tap(view(big), R.id.widget_repeat_mode_button);
			Screen.waitFor(() -> MelratixWidgetService.getWidgetState().getRepeatMode() == mode);
		}
		tap(view(big), R.id.widget_shuffle_button);
		Screen.waitFor(() -> !MelratixWidgetService.getWidgetState().isShuffle());
	}

	@Test public void aSeekBarSegmentSeeksToItsShareOfTheTrack() throws Exception {
		int big = place(MelratixWidget4x2.class, R.layout.widget_4x2_layout);
		play();
		Screen.waitFor(() -> {
			// waitFor idles only what is due now; moving the main looper's clock by a second lets
			// delayed updates run, so the service can publish a duration.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return MelratixWidgetService.getWidgetState().getDuration() > 0;
		});
		int duration = MelratixWidgetService.getWidgetState().getDuration();

		tap(view(big), R.id.widget_seekbar_11);
		// Multiplying before dividing keeps the result from truncating to 0 (10 / 20 alone is 0):
		// a duration of 7 gives 70 / 20 = 3.
		Screen.waitFor(() -> player.getPlaybackProgress().position == duration * 10 / 20);
	}

	@Test public void afterLogoutTheWidgetOnlyOpensTheApp() throws Exception {
		int big = place(MelratixWidget4x2.class, R.layout.widget_4x2_layout);
		play();
		Main.get(AuthenticationManager.class).logout();
		// Logout both pauses playback and clears the service's logged-in flag.
		Screen.waitFor(() -> status() == PlayerStatus.Paused && !MelratixWidgetService.getWidgetState().isLoggedIn());
		assertEquals(Arrays.asList(app.getString(R.string.widget_launch_app_message)), Screen.texts(view(big)));

		// Logged out, the play button must not resume playback, so the status stays Paused.
		tap(view(big), R.id.widget_player_play);
		Screen.waitFor(() -> status() == PlayerStatus.Paused);
		tap(view(big), R.id.widget_current_album_cover);
		// The cover opens SplashActivity, the app's start screen.
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Puts a widget on the home screen; the first one starts the widget service. */
	private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
		int id = widgets.createWidget(provider, layout);
		if (widgetService == null) {
			// startCommand passes flags 0 and start id 1; later intents are delivered by tap()
			// with start id 2.
			widgetService = Robolectric.buildService(MelratixWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		}
		return id;
	}

	/** A subscriber plays an album's first two tracks from the main screen. */
	private void play() throws Exception {
		backend.loginSubscriber("anna");
		PlayerService service = PlayerRig.bindPlayerService();
		Robolectric.buildActivity(SidebarActivity.class).setup();
		player = service;
		player.playTracks(Main.get(MelratixApi.class).getTracksById(ImmutableList.of(301L, 302L)), null, 0);
		Screen.waitFor(() -> status() == PlayerStatus.Playing && "Open Road".equals(MelratixWidgetService.getWidgetState().getTrackName()));
	}

	/** The widget as the home screen shows it after its next update. */
	private View view(int id) {
		// The shadow schedules no widget updates itself, so onUpdate is called directly to rebuild
		// the views from the service's current state.
		widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
		return widgets.getViewFor(id);
	}

	/** A tap on a widget button: its intent reaches the running widget service. */
	private void tap(View widget, int button) {
		widget.findViewById(button).performClick();
		Intent intent;
		// A click can queue intents for other services first; these are skipped until the widget
		// service's intent comes up.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(MelratixWidgetService.class.getName()));
		// Delivered to the same service instance, so state kept from earlier commands stays in
		// place.
		widgetService.get().onStartCommand(intent, 0, 2);
	}

	private static PlayerStatus status() {
		return Main.get(PlayerStateMachine.class).getPlayerStatus();
	}

	private static int image(View widget, int id) {
		// getCreatedFromResId tells which drawable resource the ImageView currently shows.
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}

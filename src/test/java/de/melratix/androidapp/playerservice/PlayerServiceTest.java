/*
 * Drives the player service end to end under Robolectric through a PlayerRig. Each test logs a
 * subscriber in on the shared backend and builds a fresh rig. It then acts through the rig's
 * controller, or sends the service the broadcasts and start commands that notification buttons,
 * headset keys, noisy audio and phone calls deliver. Playback runs asynchronously, so every action
 * is followed by PlayerRig.until on the state machine's status or current track before the next
 * one. PlayerRig.play lets playing time pass. The last test checks the track-list parser on its
 * own.
 */
package de.melratix.androidapp.playerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.common.collect.ImmutableList;

import org.codehaus.jackson.JsonFactory;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.impl.AndroidMelratixMediaPlayer;
import domain.models.Track;
import domain.parsers.BasicTrackListParser;
import host.Backend;
import main.Main;

/**
 * The player service as the screens drive it (its controller calls), and as the notification,
 * headset buttons, noisy audio and phone calls drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	/**
	 * One backend serves the whole class as a class rule; setUp logs in again before every test,
	 * so no test depends on a login left by another.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * Rebuilt in setUp, so the controller, state machine and track list below always belong to a
	 * fresh service.
	 */
	private PlayerRig rig;
	private PlayerController player;
	private PlayerStateMachine sm;
	private ImmutableList<Track> tracks;

	@Before public void setUp() throws Exception {
		backend.loginSubscriber("anna");
		// The assertions expect these three ids in this order as Open Road, Lantern Song and
		// Harbour Lights, so index 2 is Harbour Lights.
		tracks = PlayerRig.tracks(301L, 302L, 303L);
		rig = new PlayerRig();
		player = rig.player;
		sm = rig.sm;
	}

	@Test public void playsAListWithPauseSeekSkipAndRepeat() throws Exception {
		player.playTracks(tracks, null, 0);
		PlayerRig.until(() -> rig.playing("Open Road"));
		// 1500 ms of play give position 1, so the progress position counts whole seconds.
		PlayerRig.play(1500);
		assertEquals(1, player.getPlaybackProgress().position);

		// play() toggles: called while playing it pauses, and the position stays at 1 although
		// another 2000 ms pass.
		player.play();
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Paused);
		PlayerRig.play(2000);
		assertEquals(1, player.getPlaybackProgress().position);
		// Resumes, then seeks to second 3; the wait accepts only a state where the status is
		// Playing and the position is 3 at the same time.
		player.play();
		player.seekTo(3);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing && player.getPlaybackProgress().position == 3);

		player.next();
		PlayerRig.until(() -> rig.playing("Lantern Song"));
		player.previous();
		PlayerRig.until(() -> rig.playing("Open Road"));

		// With REPEAT_ONE, 4500 ms runs past the end of the track, and playback restarts the same
		// track, so its position is back under 2.
		player.setRepeatMode(RepeatMode.REPEAT_ONE);
		PlayerRig.play(4500);
		PlayerRig.until(() -> rig.playing("Open Road") && player.getPlaybackProgress().position < 2);

		// With repeat off, the last track playing to its end stops the player and stays the
		// current track instead of wrapping to the first.
		player.setRepeatMode(RepeatMode.REPEAT_OFF);
		player.setCurrentTrack(2);
		PlayerRig.until(() -> rig.playing("Harbour Lights"));
		PlayerRig.play(4500);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Stopped);
		assertEquals("Harbour Lights", sm.getCurrentTrack().getTitle());
	}

	/** A list restored or added without playing: skipping in it leaves the player working. */
	@Test public void skipBeforeAnythingPlayedThenPlay() throws Exception {
		// addTracks queues the list without starting playback, so next() moves the current track
		// before anything has played; play() then starts the second track.
		player.addTracks(tracks);
		player.next();
		player.play();
		PlayerRig.until(() -> rig.playing("Lantern Song"));
	}

	/** The player for older devices reports a stream it cannot open, as it reports one that fails while playing. */
	@Test public void olderDevicesPlayerReportsAStreamItCannotOpen() throws Exception {
		String url = "http://127.0.0.1:8765/stream/unreachable";
		// Registers an IOException for this data source in ShadowMediaPlayer, so setting it as the
		// source fails the way an unreachable stream would; nothing is fetched from the address.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new IOException("unreachable"));
		final List<String> errors = new ArrayList<String>();
		// Built directly rather than through the rig, so the listener below is the only receiver
		// of its callbacks.
		AndroidMelratixMediaPlayer older = new AndroidMelratixMediaPlayer(RuntimeEnvironment.getApplication());
		older.setStateChangeListener(new MelratixMediaPlayer.StateChangeListener() {
			@Override public void onPlaybackComplete() {}
			@Override public void onError(int what, int extra) { errors.add(what + "/" + extra); }
			@Override public void onSeekComplete() {}
			@Override public void onTrackStartOfPlay() {}
		});
		older.play(url, MelratixMediaPlayer.Format.Mp3, tracks.get(0));
		// The assertion follows play() with no waiting, so the open failure must reach onError
		// during that call, and exactly once.
		assertEquals(1, errors.size());
	}

	/** A restart restores the saved list at the saved track, without playing it. */
	@Test public void restartKeepsTheSavedCurrentTrackWithoutPlaying() throws Exception {
		// Seeds the stored player playlist and the saved index 2 before a new rig is built, which
		// is the state a restart reads back.
		Main.get(TracksDb.class).storeContainerTracks(Playlist.PLAYER_PLAYLIST, tracks);
		Main.get(SharedPreferences.class).edit().putInt("PlayerCurrentTrack", 2).commit();
		PlayerRig restarted = new PlayerRig();
		// Restoring is asynchronous, hence the wait for a current track; the status must still be
		// Stopped, as nothing is played.
		PlayerRig.until(() -> restarted.sm.getCurrentTrack() != null);
		assertEquals("Harbour Lights", restarted.sm.getCurrentTrack().getTitle());
		assertEquals(PlayerStatus.Stopped, restarted.sm.getPlayerStatus());
	}

	@Test public void notificationShowsTheTrackAndItsButtonsControlPlayback() throws Exception {
		player.playTracks(tracks, null, 0);
		// The foreground notification is posted with playback; the wait needs both, since the
		// notification is read right after.
		PlayerRig.until(() -> rig.playing("Open Road") && shadowOf(rig.service).getLastForegroundNotification() != null);
		Notification notification = shadowOf(rig.service).getLastForegroundNotification();
		assertEquals("Open Road", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The three actions are used below as previous (index 0), play/pause (1) and next (2).
		assertEquals(3, notification.actions.length);

		press(notification.actions[1]);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Paused);
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(rig.service).isForegroundStopped());
		press(notification.actions[2]);
		PlayerRig.until(() -> "Lantern Song".equals(sm.getCurrentTrack().getTitle()));
		press(notification.actions[0]);
		PlayerRig.until(() -> "Open Road".equals(sm.getCurrentTrack().getTitle()));
	}

	@Test public void headsetButtonsNoisyAudioAndCallsControlPlayback() throws Exception {
		player.playTracks(tracks, null, 0);
		PlayerRig.until(() -> rig.playing("Open Road"));
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Paused);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing);
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		PlayerRig.until(() -> rig.playing("Lantern Song"));
		mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		PlayerRig.until(() -> rig.playing("Open Road"));

		// Noisy audio, such as unplugged headphones, pauses playback; the test resumes it itself
		// with play().
		rig.service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Paused);
		player.play();
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing);

		// A ringing call pauses, and the return to idle resumes playback on its own, unlike noisy
		// audio.
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Paused);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing);
	}

	/** The player's tracks come through this parser: no track takes over the clip or album of the one before. */
	@Test public void aTrackListLendsNoTrackTheClipOrAlbumOfTheOneBefore() throws Exception {
		// The first track sets a clip and an album with artist 7 and year 1999; the second has a
		// null album and the third no album field, so any carry-over would show in them.
		String first = track(1, "\"token\": \"a\", \"cdn_clip_d\": \"1/a.mp3\", \"album\": {\"artist_id\": 7, \"released_in\": 1999}");
		BasicTrackListParser parser = new BasicTrackListParser(null);
		ImmutableList<Track> parsed = parser.parse(new JsonFactory().createJsonParser("{\"tracks\": ["
				+ first + "," + track(2, "\"token\": \"b\", \"album\": null") + "," + track(3, "\"token\": \"c\"") + "]}"));

		assertEquals(3, parsed.get(2).getId());
		// The second token entry's clip must be null rather than the first track's 1/a.mp3, and
		// the third album must hold zeros rather than artist 7 and year 1999.
		assertEquals(null, parser.getParsedTokens().get(1).getCdnClip());
		assertEquals(0, parsed.get(2).getAlbum().getArtist().getId());
		assertEquals(0, parsed.get(2).getAlbum().getYear());
	}

	private static String track(long id, String fields) {
		// Builds one track object with id, title T plus the id and album title A, then appends the
		// given fields raw, so they must be valid JSON members.
		return "{\"track_id\": " + id + ", \"title\": \"T" + id + "\", \"album_title\": \"A\", " + fields + "}";
	}

	/**
	 * A press is sent as two broadcasts, key down then key up, each a copy of the same base intent
	 * with its own key event.
	 */
	private void mediaButton(int keyCode) {
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
		rig.service.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		rig.service.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
	}

	private void phone(String state) {
		// Broadcasts a phone state change carrying one of the TelephonyManager state strings.
		rig.service.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private void press(Notification.Action button) {
		// Hands the intent saved in the action's pending intent straight to onStartCommand, as a
		// tap on the button would; flags 0 and start id 1 are fixed.
		Intent intent = shadowOf(button.actionIntent).getSavedIntent();
		rig.service.onStartCommand(intent, 0, 1);
	}
}

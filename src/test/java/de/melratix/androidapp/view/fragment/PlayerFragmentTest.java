/*
 * Drives the player screen against the test backend. A subscriber starts a three-track list at its
 * second track, and the activity opens straight on the player fragment. The test then steps to the
 * next track, flips to the current list, plays from it, saves it as a new playlist, edits the list
 * and clears it. Each step acts on a view and then polls until the screen or the player state
 * machine shows the result, so every step relies on the state the one before left behind.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.CurrentPlaylist;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import domain.models.Track;
import host.Backend;
import host.Screen;
import main.Main;

/** The player screen: cover, controls, the current list, its edit and saving it as a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
	/**
	 * One backend instance serves every test in the class; a subscriber is logged in on it before
	 * any API call.
	 */
	@ClassRule public static final Backend backend = new Backend();

	private PlayerStateMachine sm;
	/**
	 * Read by shows, so it must be set before the first poll that calls it.
	 */
	private SidebarActivity activity;

	@Test public void showsTheTrackControlsItAndSavesTheListAsAPlaylist() throws Exception {
		backend.loginSubscriber("anna");
		Application app = RuntimeEnvironment.getApplication();
		PlayerService service = PlayerRig.bindPlayerService();
		sm = Main.get(PlayerStateMachine.class);
		MelratixApi api = Main.get(MelratixApi.class);
		// Plays ids 301, 302 and 303 from index 1, so the second track plays first; that is why
		// the counter reads 2 of 3 and one tap on next reaches 3 of 3.
		service.playTracks(api.getTracksById(ImmutableList.of(301L, 302L, 303L)), null, 1);
		// The extra names the fragment class, and the cast below relies on the activity opening on
		// the player.
		activity = Robolectric.buildActivity(SidebarActivity.class,
				new Intent(app, SidebarActivity.class).putExtra("fragment", PlayerFragment.class.getName())).setup().get();
		PlayerFragment player = (PlayerFragment) Screen.currentFragment(activity);
		// The flipper fills in after setup, so it is polled before its exact three texts are
		// compared.
		PlayerRig.until(() -> shows(R.id.player_flipper).contains("Lantern Song"));
		assertEquals(Arrays.asList("Lantern Song", "The Copper Lanterns", "Lamplight Roads"), shows(R.id.player_flipper));
		assertTrue(shows(R.id.player_controls_fragment_container).contains("2 of 3"));

		activity.findViewById(R.id.next_button).performClick();
		// Flipper and counter are polled together so that neither is read while still showing the
		// old track.
		PlayerRig.until(() -> shows(R.id.player_flipper).contains("Harbour Lights") && shows(R.id.player_controls_fragment_container).contains("3 of 3"));

		// The other side of the player: the current list. A tap plays the track.
		player.flipCover();
		// The save button is present only once the list side is built, so its presence marks the
		// end of the flip.
		PlayerRig.until(() -> activity.findViewById(R.id.save_as_playlist_button) != null);
		ListView list = (ListView) activity.findViewById(R.id.player_flipper).findViewById(android.R.id.list);
		// Row 0 holds the first queued track, 301, so the player jumps back to it from the third.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		PlayerRig.until(() -> "Open Road".equals(sm.getCurrentTrack().getTitle()));

		activity.findViewById(R.id.save_as_playlist_button).performClick();
		PlayerRig.until(() -> Screen.dialog() != null);
		ListView choices = (ListView) Screen.dialog().findViewById(R.id.list);
		// Row 0 of the chooser leads to a second dialog with a name field, which is polled for
		// before typing.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		PlayerRig.until(() -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.inputBox) != null);
		((EditText) Screen.dialog().findViewById(R.id.inputBox)).setText("Road trip");
		Screen.dialog().findViewById(R.id.createButton).performClick();
		PlayerRig.until(() -> Screen.dialog() == null);
		// The first of the subscriber's playlists on the server must be the one just named, and it
		// must hold all three ids in list order, not just the current track.
		Playlist saved = api.getMyPlaylists(null).get(0);
		assertEquals("Road trip", saved.getTitle());
		assertEquals(Arrays.asList(301L, 302L, 303L), Lists.transform(api.getContainerTracks(saved), Track::getId));

		// Edit: the second row dragged up to the top, the last row's remove icon, then accept.
		activity.findViewById(R.id.edit_button).performClick();
		// Waits until edit mode shows its controls before any drag or remove tap.
		PlayerRig.until(() -> activity.findViewById(R.id.edit_controls).isShown());
		Screen.drag(list, "Lantern Song", "Open Road");
		PlaylistsFragmentTest.tapRemoveIcon(list, "Harbour Lights");
		activity.findViewById(R.id.accept).performClick();
		// The drag turns 301, 302, 303 into 302, 301, 303, and removing the last row leaves 302,
		// 301; the queue is polled until its size is 2.
		PlayerRig.until(() -> Main.get(CurrentPlaylist.class).producePlaylist().playlist.size() == 2);
		assertEquals(Arrays.asList(302L, 301L), Lists.transform(Main.get(CurrentPlaylist.class).producePlaylist().playlist, Track::getId));
		// Each row shows a title and then an artist, so two rows give four texts.
		assertEquals(Arrays.asList("Lantern Song", "The Copper Lanterns", "Open Road", "The Copper Lanterns"), Screen.texts(list));

		// Clear keeps only the current track; the list follows the player's.
		activity.findViewById(R.id.empty_list_button).performClick();
		// Track 301 has been current since the row tap, so clearing leaves only it. The first row
		// is also polled until it no longer shows the title of 302, since the list redraws
		// separately from the queue.
		PlayerRig.until(() -> Main.get(CurrentPlaylist.class).producePlaylist().playlist.size() == 1
				&& !Screen.texts(list.getAdapter().getView(0, null, list)).contains("Lantern Song"));
		assertEquals(Arrays.asList(301L), Lists.transform(Main.get(CurrentPlaylist.class).producePlaylist().playlist, Track::getId));
		assertEquals(Arrays.asList("Open Road", "The Copper Lanterns"), Screen.texts(list.getAdapter().getView(0, null, list)));
	}

	/**
	 * Collects the texts shown under the view with that id in the activity; it serves both the
	 * flipper and the controls container.
	 */
	private List<String> shows(int id) {
		return Screen.texts(activity.findViewById(id));
	}
}

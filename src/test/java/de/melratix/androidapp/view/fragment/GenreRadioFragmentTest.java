/*
 * Binds the player service and registers this test on the event bus so that the title of each
 * started track is recorded. It opens the genre radio fragment and chooses "Jazz", then checks
 * playback and the radio list. It lets the first track end and presses next while one radio track
 * is left, then stops the radio from the popup menu. The started list, filled by the bus callback,
 * and the player state machine sm are the state shared between the test and the callback.
 */
package de.melratix.androidapp.view.fragment;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;
import events.Bus;
import host.Backend;
import host.Screen;
import main.Main;

/**
 * Genre radio: the chosen genres' tracks, six shown at a time, each finished track making room for
 * the next; stopping empties the player and leaves the choice in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class GenreRadioFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * Synchronized so the bus callback can add to it while the test's waits read it.
	 */
	private final List<String> started = Collections.synchronizedList(new ArrayList<String>());
	private PlayerStateMachine sm;

	@Test public void playsTheRadioOfTheChosenGenreAndStops() throws Exception {
		backend.loginSubscriber("anna");
		Application app = RuntimeEnvironment.getApplication();
		// The player service is bound before the state machine is fetched and the screen is
		// started.
		PlayerRig.bindPlayerService();
		sm = Main.get(PlayerStateMachine.class);
		// Registering before playback starts means no start event is missed by trackStarted.
		Main.get(Bus.class).register(this);
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class,
				new Intent(app, SidebarActivity.class).putExtra("fragment", GenreRadioFragment.class.getName())).setup().get();
		PlayerRig.until(() -> activity.findViewById(R.id.Bar) != null);

		activity.findViewById(R.id.Bar).performClick();
		PlayerRig.until(() -> activity.findViewById(R.id.listView1) != null);
		ListView genres = (ListView) activity.findViewById(R.id.listView1);
		// Position 4 was just checked to be "Jazz", so checking that item by position selects that
		// genre.
		assertEquals("Jazz", genres.getItemAtPosition(4));
		genres.setItemChecked(4, true);
		activity.findViewById(R.id.accept_genre_selection).performClick();
		// Waits for both the Playing status and the start event of the first radio track.
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing && started.contains("Township Swing"));
		assertTrue(sm.isGenreRadioOn());
		// A "Change Genres" header, then one title and artist pair for each radio track.
		assertEquals(Arrays.asList("Change Genres", "Township Swing", "Kwela Brothers", "Penny Whistle Blues", "Kwela Brothers"),
				Screen.texts(activity.findViewById(android.R.id.list)));

		// Township Swing plays to its end (4 s) and leaves the radio list; the next track follows.
		ShadowLooper.idleMainLooper(4000, MILLISECONDS);
		// The first track has ended, so the test waits for the start of the next track.
		PlayerRig.until(() -> started.contains("Penny Whistle Blues"));
		// Exactly two starts, in this order, so no other track started in between.
		assertEquals(Arrays.asList("Township Swing", "Penny Whistle Blues"), started);
		assertEquals(1, sm.entireGenreRadioTrackList.size());

		// With one radio track left, next in the player falls back to a plain next instead of crashing.
		activity.findViewById(R.id.actionbar_player).performClick();
		PlayerRig.until(() -> activity.findViewById(R.id.next_button) != null);
		activity.findViewById(R.id.next_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(sm.isGenreRadioOn());
		// The count is still 1, so next left the remaining radio track in place and the radio
		// stays on.
		assertEquals(1, sm.entireGenreRadioTrackList.size());
		// Goes back to the radio screen so the bar can be clicked again.
		activity.onBackPressed();
		PlayerRig.until(() -> activity.findViewById(R.id.Bar) != null);

		activity.findViewById(R.id.Bar).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the first item, which stops the radio, as the
		// checks below show.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Stopped);
		assertFalse(sm.isGenreRadioOn());
		// After the stop, the list shows a "Choose Genres" header and the genre chosen before as
		// history.
		assertEquals(Arrays.asList("Choose Genres", "Jazz"), Screen.texts(activity.findViewById(android.R.id.list)));
	}

	/**
	 * Called through the bus for each track start while this instance is registered, recording the
	 * titles in start order.
	 */
	@Subscribe public void trackStarted(TrackPlayStartedEvent event) {
		started.add(event.track.getTitle());
	}
}

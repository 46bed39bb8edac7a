/*
 * Robolectric test of the Top 10 screen: it waits until the list has more than ten rows, checks
 * the first three rows as rank, title and artist triples, then taps the row at position 1 and
 * waits until the player fragment shows with the state machine's current track set.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import host.Backend;
import host.Screen;
import main.Main;

/** Top 10: the server's chart, ranked; a tap plays the chart from the tapped track. */
@RunWith(RobolectricTestRunner.class)
public class ChartsFragmentTest {
	/**
	 * One Backend serves the whole class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void showsTheChartAndPlaysFromTheTappedTrack() throws Exception {
		backend.loginSubscriber("anna");
		Application app = RuntimeEnvironment.getApplication();
		PlayerRig.bindPlayerService();
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class,
				new Intent(app, SidebarActivity.class).putExtra("fragment", ChartsFragment.class.getName())).setup().get();
		// Waiting for more than ten rows makes sure the chart has arrived before the texts are
		// read.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ChartsFragment && ((ChartsFragment) Screen.currentFragment(activity)).getListView().getCount() > 10);
		ListView list = ((ChartsFragment) Screen.currentFragment(activity)).getListView();
		// The flattened texts come three per row: rank, title, artist.
		assertEquals(Arrays.asList("#1", "Glass Mornings", "Mira Solace", "#2", "Paper Sky", "Mira Solace", "#3", "Ember", "The Copper Lanterns"),
				WhatsNewFragmentTest.rows(list).subList(0, 9));

		// Position 0 holds the #1 track, so position 1 is the #2 track, which is why Paper Sky
		// must be the track that plays.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
		PlayerStateMachine sm = Main.get(PlayerStateMachine.class);
		// obtainMessage creates a message without sending it; its target's looper is the state
		// machine's looper.
		Looper smLooper = sm.obtainMessage(0).getTarget().getLooper();
		Screen.waitFor(() -> {
			// Idles that looper on each poll so the state machine handles its queued messages;
			// otherwise the current track may stay unset.
			shadowOf(smLooper).idle();
			return Screen.currentFragment(activity) instanceof PlayerFragment && sm.getCurrentTrack() != null;
		});
		assertEquals("Paper Sky", sm.getCurrentTrack().getTitle());
	}
}

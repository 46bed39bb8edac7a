/*
 * Robolectric tests of the artist radio screen, opened in SidebarActivity through the "fragment"
 * extra with the player service bound by PlayerRig. Each test registers itself on the app's Bus,
 * so trackStarted appends the title of every TrackPlayStartedEvent to started, and the assertions
 * read from that list which tracks started and in what order. Clicking the bar view opens the
 * artist prompt when no radio runs; in the first and second tests, once a radio runs, the same
 * click opens a popup menu whose item 0 stops the radio and whose item 1 asks for a new artist.
 * The last test stops the activity and uses subscribedLists to read, through reflection, how many
 * EntityAdapter objects the Otto bus still holds handlers for.
 */
package de.melratix.androidapp.view.fragment;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import dependencies.LazyProxy;
import events.Bus;
import host.Backend;
import host.Screen;
import main.Main;
import stubs.server.ApiServerTestHooks;

/**
 * Artist radio: an artist's and similar artists' tracks, six shown at a time, each finished track
 * making room for the next; stopping empties the player and leaves the artist in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistRadioFragmentTest {
	/**
	 * One Backend serves the whole class; the second test stops its server and restarts it before
	 * returning.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * Wrapped by Collections.synchronizedList, so each add from trackStarted and each read in the
	 * test goes through the list's lock, whatever thread posts the event.
	 */
	private final List<String> started = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set by the first test itself or by open(); every test reads it only after one of them has
	 * run.
	 */
	private PlayerStateMachine sm;

	@Test public void playsTheRadioOfTheChosenArtistAndStops() throws Exception {
		backend.loginSubscriber("anna");
		Application app = RuntimeEnvironment.getApplication();
		PlayerRig.bindPlayerService();
		sm = Main.get(PlayerStateMachine.class);
		// Without this registration trackStarted gets no events, started stays empty and the waits
		// on it never end.
		Main.get(Bus.class).register(this);
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class,
				new Intent(app, SidebarActivity.class).putExtra("fragment", ArtistRadioFragment.class.getName())).setup().get();
		PlayerRig.until(() -> activity.findViewById(R.id.Bar) != null);

		activity.findViewById(R.id.Bar).performClick();
		AlertDialog prompt = (AlertDialog) Screen.dialog();
		((EditText) shadowOf(prompt).getView()).setText("The Copper Lanterns");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both conditions are needed: a Playing status alone does not show which track started.
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing && started.contains("Open Road"));
		List<String> shown = Screen.texts(activity.findViewById(android.R.id.list));
		// Rows come in artist/title pairs, so these four texts are the first two tracks of the
		// radio list.
		assertEquals(Arrays.asList("The Copper Lanterns", "Open Road", "The Copper Lanterns", "Lantern Song"), shown.subList(0, 4));
		assertTrue(sm.isArtistRadioOn());
		// The radio starts with 8 tracks in its list.
		assertEquals(8, sm.entireArtistRadioTrackList.size());

		// Open Road plays to its end (4 s) and leaves the radio list; Lantern Song follows once.
		ShadowLooper.idleMainLooper(4000, MILLISECONDS);
		PlayerRig.until(() -> started.contains("Lantern Song"));
		ShadowLooper.idleMainLooper(4000, MILLISECONDS);
		PlayerRig.until(() -> started.contains("Harbour Lights"));
		// Whole-list equality proves the order and that no track started twice.
		assertEquals(Arrays.asList("Open Road", "Lantern Song", "Harbour Lights"), started);
		// Two tracks have ended, so the list fell from 8 to 6.
		assertEquals(6, sm.entireArtistRadioTrackList.size());

		// A blank new artist only shows a notice: the running radio keeps its artist for its top-ups.
		activity.findViewById(R.id.Bar).performClick();
		// The bar click above opened this menu; the latest popup shown is the one read here.
		PopupMenu change = ShadowPopupMenu.getLatestPopupMenu();
		// Item 1 asks for a new artist and shows the prompt that startFromPrompt fills.
		shadowOf(change).getOnMenuItemClickListener().onMenuItemClick(change.getMenu().getItem(1));
		startFromPrompt("");
		ShadowLooper.idleMainLooper();
		// The blank entry left the running radio's artist name unchanged.
		assertEquals("The Copper Lanterns", sm.artistRadioArtistName);

		activity.findViewById(R.id.Bar).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Item 0 stops the radio.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Stopped);
		assertFalse(sm.isArtistRadioOn());
		// After stopping, the list starts with the choose row followed by the artist just played,
		// taken from the history.
		assertEquals(Arrays.asList("Choose Artist", "The Copper Lanterns"), Screen.texts(activity.findViewById(android.R.id.list)).subList(0, 2));
	}

	@Test public void showsAnArtistWithoutTracksAsEmptyAndAFailedFetchAsError() throws Exception {
		backend.loginSubscriber("anna");
		// Adds an artist with id 199 and no tracks to the server's data.
		ApiServerTestHooks.addArtist(backend.server, 199L, "Quiet Hermit");
		SidebarActivity activity = open().get();
		activity.findViewById(R.id.Bar).performClick();
		startFromPrompt("Quiet Hermit");
		PlayerRig.until(() -> Screen.texts(activity.findViewById(android.R.id.list)).contains("Nothing to show here."));
		// No track started for the artist without tracks.
		assertTrue(started.isEmpty());

		// Stopping the server makes the next fetch fail; the finally block restarts it so later
		// tests in the class still have a server.
		backend.server.stop();
		try {
			activity.findViewById(R.id.Bar).performClick();
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
			startFromPrompt("The Copper Lanterns");
			PlayerRig.until(() -> Screen.texts(activity.findViewById(android.R.id.list)).contains(activity.getString(R.string.loading_error)));
		} finally {
			backend.restart();
		}
	}

	@Test public void startsFromTheHistoryAndLeavesNoListSubscribedWhenStopped() throws Exception {
		backend.loginSubscriber("anna");
		// The history is seeded in shared preferences before the screen is built, so the list
		// shows that artist without any earlier radio.
		RuntimeEnvironment.getApplication().getSharedPreferences("HistoryArtistPrefs", 0).edit().putString("HistoryArtistString", "Mira Solace").commit();
		ActivityController<SidebarActivity> screen = open();
		View list = screen.get().findViewById(android.R.id.list);
		PlayerRig.until(() -> Screen.viewWithText(list, "Mira Solace") != null);
		((View) Screen.viewWithText(list, "Mira Solace").getParent()).performClick();
		PlayerRig.until(() -> sm.getPlayerStatus() == PlayerStatus.Playing && started.contains("Glass Mornings"));
		assertEquals("Mira Solace", ((TextView) screen.get().findViewById(R.id.BarText)).getText().toString());

		// Pausing and stopping the activity must leave no EntityAdapter handlers on the bus.
		screen.pause().stop();
		assertEquals(0, subscribedLists());
	}

	/**
	 * Binds the player, sets sm and registers this test on the bus, as the first test does inline,
	 * then returns the controller so the caller can drive the activity's lifecycle.
	 */
	private ActivityController<SidebarActivity> open() throws Exception {
		PlayerRig.bindPlayerService();
		sm = Main.get(PlayerStateMachine.class);
		Main.get(Bus.class).register(this);
		ActivityController<SidebarActivity> screen = Robolectric.buildActivity(SidebarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SidebarActivity.class).putExtra("fragment", ArtistRadioFragment.class.getName())).setup();
		PlayerRig.until(() -> screen.get().findViewById(R.id.Bar) != null);
		return screen;
	}

	/**
	 * Fills the currently shown AlertDialog's text field and presses its positive button; a blank
	 * text is passed on unchanged.
	 */
	private static void startFromPrompt(String artist) {
		AlertDialog prompt = (AlertDialog) Screen.dialog();
		((EditText) shadowOf(prompt).getView()).setText(artist);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The track lists that the app's bus still delivers events to: read from the Otto bus behind its proxies. */
	@SuppressWarnings("unchecked")
	private static int subscribedLists() throws Exception {
		Object bus = Main.get(Bus.class);
		bus.hashCode(); // a first call lets the lazy proxy look its target up
		// Unwraps each level of java.lang.reflect proxies around the bus: a LazyProxy handler
		// keeps its target in cachedImplementation, any other handler in implementation.
		while (Proxy.isProxyClass(bus.getClass())) {
			InvocationHandler proxy = Proxy.getInvocationHandler(bus);
			bus = read(proxy, proxy instanceof LazyProxy ? "cachedImplementation" : "implementation");
		}
		// A set, so an adapter that subscribed to several event types is counted once.
		Set<Object> lists = new HashSet<Object>();
		// Reads the wrapped object's bus field, then that bus's handlersByType map, whose values
		// are the sets of handlers for each event type.
		for (Set<?> handlers : ((Map<?, Set<?>>) read(read(bus, "bus"), "handlersByType")).values()) {
			for (Object handler : handlers) {
				// Only handlers whose target is an EntityAdapter are counted; handlers of other
				// subscribers on the same bus are skipped.
				if (read(handler, "target") instanceof EntityAdapter) {
					lists.add(read(handler, "target"));
				}
			}
		}
		return lists.size();
	}

	/**
	 * getDeclaredField looks only at the object's own class and not its superclasses; a missing
	 * field throws NoSuchFieldException.
	 */
	private static Object read(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Subscribe public void trackStarted(TrackPlayStartedEvent event) {
		started.add(event.track.getTitle());
	}
}

package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.solo.v2.android.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.fragment.AlbumsFragment;
import de.melratix.androidapp.view.fragment.DashboardFragment;
import de.melratix.androidapp.view.fragment.PlayerFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import host.Backend;
import host.Screen;
import main.Main;

/** Search (job 15): tracks, albums, artists and fans; the history kept per type; the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {
	@ClassRule public static final Backend backend = new Backend();

	static final String TUTORIAL = "Type in the box above to search. Tap the icon beside it to switch between songs, albums, artists and friends.";

	SidebarActivity activity;

	@Before public void openSearchFromTheActionBar() throws Exception {
		backend.loginSubscriber("anna");
		Application app = RuntimeEnvironment.getApplication();
		PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
		activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		activity.findViewById(R.id.actionbar_search).performClick();
		Screen.waitFor(() -> current() instanceof AdvancedSearchActivity);
	}

	Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	AdvancedSearchActivity search() {
		return (AdvancedSearchActivity) current();
	}

	List<String> shown() {
		return Screen.texts(search().getListView());
	}

	void waitForList(String... texts) throws Exception {
		Screen.waitFor(() -> shown().equals(Arrays.asList(texts)));
	}

	void pick(String type) {
		search().linSearchType.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			if (popup.getMenu().getItem(i).getTitle().equals(type)) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
			}
		}
	}

	void tapRow(String text) {
		ListView list = search().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Screen.texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + shown());
	}

	static View viewWithText(View root, String text) {
		if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view or the nearest parent that listens for clicks. */
	static void clickOn(View view) {
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	@Test public void eachTypeSearchesItsOwnEntities() throws Exception {
		waitForList(TUTORIAL);
		search().searchBox.setText("road");
		waitForList("SONGS", "Open Road", "The Copper Lanterns", "Salt Roads", "Dune Harbour");

		pick("Search for Album");
		waitForList("ALBUMS", "Lamplight Roads (2013)", "The Copper Lanterns, 3 songs", "Salt Roads (2014)", "Dune Harbour, 2 songs");

		pick("Search for Artist");
		search().searchBox.setText("dune");
		waitForList("ARTISTS", "Dune Harbour");

		pick("Search for Friends");
		search().searchBox.setText("ben");
		waitForList("FRIENDS", "ben", "Ben Okafor");
	}

	@Test public void aTappedResultOpensItsPageOrPlaysTheTrack() throws Exception {
		pick("Search for Album");
		search().searchBox.setText("salt");
		Screen.waitFor(() -> shown().contains("Salt Roads (2014)"));
		tapRow("Salt Roads (2014)");
		Screen.waitFor(() -> current() instanceof TrackListFragment && Screen.texts(current().getView()).contains("Tide Tables"));
		activity.getSupportFragmentManager().popBackStackImmediate();

		pick("Search for Artist");
		search().searchBox.setText("dune");
		Screen.waitFor(() -> shown().contains("Dune Harbour"));
		tapRow("Dune Harbour");
		Screen.waitFor(() -> current() instanceof AlbumsFragment && Screen.texts(current().getView()).contains("Salt Roads (2014)"));
		activity.getSupportFragmentManager().popBackStackImmediate();

		pick("Search for Friends");
		search().searchBox.setText("ben");
		Screen.waitFor(() -> shown().contains("Ben Okafor"));
		tapRow("Ben Okafor");
		Screen.waitFor(() -> current() instanceof DashboardFragment);
		CurrentProfile profile = (CurrentProfile) current().getArguments().getSerializable("CurrentProfileParam");
		assertEquals("ben", profile.profileOfFan.getFanUsername());
		activity.getSupportFragmentManager().popBackStackImmediate();

		pick("Search for Song");
		search().searchBox.setText("open road");
		Screen.waitFor(() -> shown().contains("Open Road"));
		tapRow("Open Road");
		PlayerStateMachine sm = Main.get(PlayerStateMachine.class);
		Looper smLooper = sm.obtainMessage(0).getTarget().getLooper();
		Screen.waitFor(() -> {
			shadowOf(smLooper).idle();
			return current() instanceof PlayerFragment && sm.getCurrentTrack() != null;
		});
		assertEquals("Open Road", sm.getCurrentTrack().getTitle());
	}

	@Test public void anUnplayableTrackShowsTheLicenceDialogInsteadOfPlaying() throws Exception {
		search().searchBox.setText("tide");
		Screen.waitFor(() -> shown().contains("Tide Tables"));
		tapRow("Tide Tables");
		Screen.waitFor(() -> Screen.dialog() != null);
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(activity.getString(R.string.license_unavailable)));
		assertTrue(current() instanceof AdvancedSearchActivity);
	}

	@Test public void theHistoryIsKeptPerTypeAndCanBeCleared() throws Exception {
		search().searchBox.setText("road");
		Screen.waitFor(() -> shown().contains("Open Road"));
		search().searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		search().searchBox.setText("");
		waitForList("Recent searches", "Clear", "road");

		pick("Search for Album");
		waitForList(TUTORIAL);

		// a new search screen reads the history back from the preferences
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.findViewById(R.id.actionbar_search).performClick();
		Screen.waitFor(() -> current() instanceof AdvancedSearchActivity && shown().contains("road"));
		clickOn(viewWithText(search().getListView(), "road"));
		assertEquals("road", search().searchBox.getText().toString());
		waitForList("SONGS", "Open Road", "The Copper Lanterns", "Salt Roads", "Dune Harbour");

		search().searchBox.setText("");
		waitForList("Recent searches", "Clear", "road");
		clickOn(viewWithText(search().getListView(), "Clear"));
		waitForList(TUTORIAL);
		assertFalse(activity.getSharedPreferences("HistoryPrefs", 0).contains("TrackHistoryString"));
	}

	@Test public void aQueryWithoutHitsShowsNoResultsNotThePreviousHits() throws Exception {
		search().searchBox.setText("road");
		Screen.waitFor(() -> shown().contains("Open Road"));
		search().searchBox.setText("roadx");
		waitForList("No results found");
	}

	@Test public void clearingTheBoxWithoutHistoryShowsTheTutorial() throws Exception {
		pick("Search for Artist");
		search().searchBox.setText("dune");
		Screen.waitFor(() -> shown().contains("Dune Harbour"));
		search().searchBox.setText("");
		waitForList(TUTORIAL);
	}
}

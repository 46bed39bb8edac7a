/*
 * Drives the search screen opened from the sidebar's action-bar button. A type picked from a popup
 * menu decides which entities a query lists. Tapping a result opens its page or starts the player,
 * and Back restores the query. Submitted queries go into a per-type history kept in the
 * HistoryPrefs preferences. Each test starts with no query, a logged-in subscriber and a bound
 * player service, and waits on the result list's texts, since results arrive asynchronously.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;

import com.solo.v2.android.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.playerservice.PlayerRig;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.fragment.AlbumsFragment;
import de.melratix.androidapp.view.fragment.DashboardFragment;
import de.melratix.androidapp.view.fragment.PlayerFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import host.Backend;
import host.Screen;
import main.Main;

/** Search: tracks, albums, artists and fans; the history kept per type; the tutorial; the query kept on Back. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * Shown as the only row while the box is empty and the current type has no history.
	 */
	static final String TUTORIAL = "Type in the box above to search. Tap the icon beside it to switch between songs, albums, artists and friends.";

	SidebarActivity activity;

	@Before public void openSearchFromTheActionBar() throws Exception {
		// A new process: no query typed yet.
		MelratixBaseActivity2.Query = null;
		backend.loginSubscriber("carla");
		// Bound before the sidebar is built, so the song test below has a player service to start.
		PlayerRig.bindPlayerService();
		activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		activity.findViewById(R.id.actionbar_search).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AdvancedSearchActivity);
	}

	AdvancedSearchActivity search() {
		// The search screen is whatever fragment is current, so tests pop back to it before
		// calling this again after opening another page.
		return (AdvancedSearchActivity) Screen.currentFragment(activity);
	}

	List<String> shown() {
		return Screen.texts(search().getListView());
	}

	void waitForList(String... texts) throws Exception {
		// Waits until the list's texts equal exactly these in order, so an extra or missing row
		// keeps it waiting.
		Screen.waitFor(() -> shown().equals(Arrays.asList(texts)));
	}

	/**
	 * Opens the type popup and clicks the item whose title matches; an unknown title clicks
	 * nothing and the type stays as it was.
	 */
	void pick(String type) {
		search().linSearchType.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			if (popup.getMenu().getItem(i).getTitle().equals(type)) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
			}
		}
	}

	/** Clicks the view or the nearest parent that listens for clicks. */
	static void clickOn(View view) {
		// Row texts often sit inside the clickable view rather than being it, hence the climb
		// through the parents.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	@Test public void eachTypeSearchesItsOwnEntities() throws Exception {
		waitForList(TUTORIAL);
		search().searchBox.setText("road");
		// A song query lists a SONGS header, then each title followed by its artist.
		waitForList("SONGS", "Open Road", "The Copper Lanterns", "Salt Roads", "Dune Harbour");

		pick("Search for Album");
		// Switching type reruns the current query: album rows show the title with its year, then
		// the artist with the song count.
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
		Screen.tapRow(search().getListView(), "Salt Roads (2014)");
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Tide Tables"));
		// Pops back to the search screen before the next type, so the cast in search() holds
		// again.
		activity.getSupportFragmentManager().popBackStackImmediate();

		pick("Search for Artist");
		search().searchBox.setText("dune");
		Screen.waitFor(() -> shown().contains("Dune Harbour"));
		Screen.tapRow(search().getListView(), "Dune Harbour");
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AlbumsFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Salt Roads (2014)"));
		activity.getSupportFragmentManager().popBackStackImmediate();

		pick("Search for Friends");
		search().searchBox.setText("ben");
		Screen.waitFor(() -> shown().contains("Ben Okafor"));
		Screen.tapRow(search().getListView(), "Ben Okafor");
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment);
		CurrentProfile profile = (CurrentProfile) Screen.currentFragment(activity).getArguments().getSerializable("CurrentProfileParam");
		assertEquals("ben", profile.profileOfFan.getFanUsername());
		activity.getSupportFragmentManager().popBackStackImmediate();

		pick("Search for Song");
		search().searchBox.setText("open road");
		Screen.waitFor(() -> shown().contains("Open Road"));
		Screen.tapRow(search().getListView(), "Open Road");
		PlayerStateMachine sm = Main.get(PlayerStateMachine.class);
		// Reaches the looper behind the state machine's handler through a throwaway message, and
		// idles its shadow on every poll so that queued messages, such as the play request, run.
		Looper smLooper = sm.obtainMessage(0).getTarget().getLooper();
		Screen.waitFor(() -> {
			shadowOf(smLooper).idle();
			return Screen.currentFragment(activity) instanceof PlayerFragment && sm.getCurrentTrack() != null;
		});
		assertEquals("Open Road", sm.getCurrentTrack().getTitle());
	}

	@Test public void backFromAResultShowsTheQueryAndItsResultsAgain() throws Exception {
		search().searchBox.setText("paper");
		Screen.waitFor(() -> shown().contains("Paper Sky"));
		Screen.tapRow(search().getListView(), "Paper Sky");
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof PlayerFragment);
		// Back from the player returns to the search screen with the same query text and hits.
		activity.onBackPressed();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AdvancedSearchActivity && shown().contains("Paper Sky"));
		assertEquals("paper", search().searchBox.getText().toString());
	}

	@Test public void anUnplayableTrackShowsTheLicenceDialogInsteadOfPlaying() throws Exception {
		search().searchBox.setText("tide");
		Screen.waitFor(() -> shown().contains("Tide Tables"));
		Screen.tapRow(search().getListView(), "Tide Tables");
		// Tapping a track whose licence does not allow playing shows a dialog with the
		// licence-unavailable text, and the search stays the current screen.
		Screen.waitFor(() -> Screen.dialog() != null);
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(activity.getString(R.string.license_unavailable)));
		assertTrue(Screen.currentFragment(activity) instanceof AdvancedSearchActivity);
	}

	@Test public void theHistoryIsKeptPerTypeAndCanBeCleared() throws Exception {
		search().searchBox.setText("road");
		Screen.waitFor(() -> shown().contains("Open Road"));
		// Submitting with the search action adds the query to the history, which the empty box
		// then lists under a Clear row.
		search().searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		search().searchBox.setText("");
		waitForList("Recent searches", "Clear", "road");

		pick("Search for Album");
		// The history is per type: albums has none, so the tutorial shows.
		waitForList(TUTORIAL);

		// a new search screen reads the history back from the preferences
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.findViewById(R.id.actionbar_search).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AdvancedSearchActivity && shown().contains("road"));
		// Tapping a history row refills the box and reruns that query.
		clickOn(Screen.viewWithText(search().getListView(), "road"));
		assertEquals("road", search().searchBox.getText().toString());
		waitForList("SONGS", "Open Road", "The Copper Lanterns", "Salt Roads", "Dune Harbour");

		search().searchBox.setText("");
		waitForList("Recent searches", "Clear", "road");
		clickOn(Screen.viewWithText(search().getListView(), "Clear"));
		waitForList(TUTORIAL);
		// Clear removes the song history key from HistoryPrefs, not just its rows.
		assertFalse(activity.getSharedPreferences("HistoryPrefs", 0).contains("TrackHistoryString"));
	}

	@Test public void aQueryWithoutHitsShowsNoResultsNotThePreviousHits() throws Exception {
		search().searchBox.setText("road");
		Screen.waitFor(() -> shown().contains("Open Road"));
		// A query with no hits replaces the earlier hits with a single No results found row.
		search().searchBox.setText("roadx");
		waitForList("No results found");
	}
}

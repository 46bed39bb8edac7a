/*
 * Opens entity dialogs by long-pressing an album cell on What's New, a track row on an album page
 * or the last sidebar playlist, and also through EntityDialogFragment.newInstance directly. Each
 * test compares the dialog's texts in order and checks what sharing produces. The @Before method
 * logs in and builds a fresh SidebarActivity. albumCell finds a view by its entity tag, button and
 * dialogTexts read the dialog that is showing, and share clicks a share button and unwraps the
 * chooser intent to get the text. Share texts are matched by regex because the short link ends in
 * a variable number.
 */
package de.melratix.androidapp.view.fragment.entitydialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import domain.models.Album;
import domain.models.Entity;
import domain.models.EntityObject;
import host.Backend;
import host.Screen;
import main.Main;

/** Entity dialogs on long press and sharing from them. */
@RunWith(RobolectricTestRunner.class)
public class EntityDialogFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * A regex tail appended to share texts: the leading space separates it from "go to", and \d+
	 * accepts any short-link number.
	 */
	static final String SHORT_URL = " http://localhost:8765/t/\\d+";

	/**
	 * Reassigned before each test, so no test sees another test's activity.
	 */
	SidebarActivity activity;

	@Before public void showTheMainScreen() throws Exception {
		backend.loginSubscriber("anna");
		activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
	}

	/** The view on What's New that stands for the album with this title. */
	static View albumCell(View root, String title) {
		// Depth-first, pre-order search: the root is checked before its children, the first match
		// wins, and null means no cell is laid out yet, which waitFor keeps polling for.
		Object entity = root.getTag(R.integer.entity_tag);
		if (entity instanceof Album && ((Album) entity).getTitle().equals(title)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = albumCell(((ViewGroup) root).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View button(String text) {
		// Looks only inside the dialog that is showing; with no dialog, Screen.dialog() is null
		// and getWindow throws a NullPointerException.
		return Screen.viewWithText(Screen.dialog().getWindow().getDecorView(), text);
	}

	static List<String> dialogTexts() {
		return Screen.texts(Screen.dialog().getWindow().getDecorView());
	}

	View longPressAlbum(String title) throws Exception {
		View content = activity.findViewById(R.id.fragment_container);
		// Album cells appear only after What's New has loaded, so the search is polled before the
		// long press.
		Screen.waitFor(() -> albumCell(content, title) != null);
		View cell = albumCell(content, title);
		cell.performLongClick();
		// Close is the last entry in every dialog here, so its presence is taken to mean the
		// dialog content is built.
		Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Close"));
		// The cell is returned so a test can long-press the same view again after changing the
		// album's state.
		return cell;
	}

	/** Taps the share button and returns the text handed to the system's share chooser. */
	String share(String button) throws Exception {
		button(button).performClick();
		// Peeking leaves the intent queued; getNextStartedActivity then takes it off, so a later
		// check would not see it again.
		Screen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, and the text and
		// subject are read from that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test public void longPressOnAnAlbumOpensItsDialogAndSharesIt() throws Exception {
		longPressAlbum("Glass Mornings");
		// The favourite status can arrive after Close is already shown, so the label is waited for
		// separately before the full comparison.
		Screen.waitFor(() -> dialogTexts().contains("Remove from favourites"));
		assertEquals(Arrays.asList("Glass Mornings", "Mira Solace", "2016, 3 songs",
				"Remove from favourites", "Download", "Add to", "Share Glass Mornings", "Mira Solace", "Close"), dialogTexts());

		String text = share("Share Glass Mornings");
		assertTrue(text, text.matches("anna is listening to Glass Mornings - Mira Solace at @examplemusic #MiraSolace: Find out more go to" + SHORT_URL));
	}

	@Test public void theFavouriteButtonFollowsTheAlbumsStatus() throws Exception {
		View cell = longPressAlbum("Low Orbit");
		// The click closes the dialog; the API's favourite list is then polled so that reopening
		// happens only after the change is recorded.
		button("Mark as favourite").performClick();
		Screen.waitFor(() -> Screen.dialog() == null);
		Screen.waitFor(() -> Main.get(MelratixApi.class).getFavoriteEntities(Entity.Album).contains(205L));
		// Long-pressing the same cell again should now show the updated label.
		cell.performLongClick();
		Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Remove from favourites"));
	}

	@Test public void aTrackLongPressedOnItsAlbumPageOffersTheTrackActions() throws Exception {
		View content = activity.findViewById(R.id.fragment_container);
		Screen.waitFor(() -> albumCell(content, "Low Orbit") != null);
		albumCell(content, "Low Orbit").performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof ListFragment
				&& Screen.texts(content).contains("Satellite Heart"));
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Track rows are recognised by their toString containing the title; every matching row
			// gets the long-press call.
			if (item instanceof EntityObject && item.toString().contains("title=Satellite Heart")) {
				// The listener is invoked directly with a new row view, position and id, as a real
				// long press would.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			}
		}
		Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Close"));
		assertEquals(Arrays.asList("Satellite Heart", "Nightjar Ensemble", "Low Orbit",
				"Mark as favourite", "Add to", "Nightjar Ensemble", "Low Orbit", "Download", "Share Satellite Heart", "Close"), dialogTexts());

		String text = share("Share Satellite Heart");
		assertTrue(text, text.matches("anna is listening to Nightjar Ensemble - Satellite Heart on @examplemusic #NightjarEnsemble: Find out more go to" + SHORT_URL));
	}

	@Test public void onlyTheOwnPlaylistOffersDownloadAndDelete() throws Exception {
		ListView sidebar = (ListView) activity.findViewById(R.id.sidebar_list);
		// The user's own playlist is expected to be the last sidebar entry, so the wait holds
		// until the sidebar's list reaches it.
		Screen.waitFor(() -> sidebar.getItemAtPosition(sidebar.getCount() - 1).toString().contains("Sunday Morning"));
		int last = sidebar.getCount() - 1;
		sidebar.getOnItemLongClickListener().onItemLongClick(sidebar, sidebar.getAdapter().getView(last, null, sidebar), last, sidebar.getItemIdAtPosition(last));
		Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Close"));
		assertEquals(Arrays.asList("Sunday Morning", "3 songs, 10:51", "Download", "Add to", "Delete", "Share Sunday Morning", "Close"), dialogTexts());
		button("Close").performClick();
		Screen.waitFor(() -> Screen.dialog() == null);

		// A playlist fetched for another user id is opened through the factory; its dialog is
		// expected without Download and Delete.
		EntityDialogFragment.newInstance(Main.get(MelratixApi.class).getUserPlaylistsFilterById("melratix", "403").get(0)).show(activity);
		Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Close"));
		assertEquals(Arrays.asList("Editors' Tips", "4 songs, 15:46", "Add to", "Share Editors' Tips", "Close"), dialogTexts());
		String text = share("Share Editors' Tips");
		assertTrue(text, text.matches("anna recommends the Editors' Tips playlist. Listen to it now on @examplemusic: Find out more go to" + SHORT_URL));
	}
}

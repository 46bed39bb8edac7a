/*
 * Checks how links and push extras given to the splash screen reach the main screen. The splash
 * stores the link's type, id, username and a pending flag in SidebarActivity's static fields. A
 * SidebarActivity built afterwards reads them, clears the flag and opens the album, artist,
 * playlist or track page, or else shows a dialog. Each test builds a splash with an intent, then a
 * logged-in main screen, and waits on the current fragment's texts or on a dialog.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.melratix.androidapp.view.fragment.AlbumsFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

/**
 * Deep links and push extras: SplashActivity.Deeplink reads them before the device check
 * and hands them to SidebarActivity's static fields; SidebarActivity's DeepLinkTask opens the entity.
 * The device check stays in force, so the main screen is started directly behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTaskTest {
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * The static fields outlive the activities, so without this reset a leftover link would be
	 * opened by the next test's main screen.
	 */
	@After public void clearTheHandOver() {
		SidebarActivity.shouldDeepLink = 0;
		SidebarActivity.shouldNotify = 0;
	}

	static void splash(Intent intent) {
		Robolectric.buildActivity(SplashActivity.class, intent).setup();
	}

	static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	static SidebarActivity mainScreen() throws Exception {
		// Logs in before building, so the main screen opens as a subscriber and acts on a pending
		// link.
		backend.loginSubscriber("anna");
		return Robolectric.buildActivity(SidebarActivity.class).setup().get();
	}

	static List<String> dialogTexts() {
		return Screen.texts(Screen.dialog().getWindow().getDecorView());
	}

	@Test public void anAlbumLinkOpenedBySplashOpensTheAlbumOnTheMainScreen() throws Exception {
		splash(link("https://www.melratix.example/albums/203-glass-mornings"));
		// 1 marks a link waiting for the main screen; once the main screen opens it, the flag is
		// back to 0.
		assertEquals(1, SidebarActivity.shouldDeepLink);

		SidebarActivity activity = mainScreen();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Paper Sky"));
		assertEquals("Glass Mornings", Screen.texts(Screen.currentFragment(activity).getView()).get(0));
		assertEquals(0, SidebarActivity.shouldDeepLink);
	}

	@Test public void splashReadsTheAppSchemeAndThePushExtras() throws Exception {
		splash(link("melratix://artists/105"));
		// An artist link in the app's own scheme gives type 2 and the numeric id from the path.
		assertEquals(2, SidebarActivity.deepLinkType);
		assertEquals(105, SidebarActivity.deepLinkId);

		// a push carries the link in its extras
		splash(new Intent().putExtra("resource_type", "playlist").putExtra("deep_link", "https://www.melratix.example/profiles/anna/playlists/401"));
		// A push carries its web link in the deep_link extra: a playlist gives type 3, with its id
		// and the owner's username from the path.
		assertEquals(3, SidebarActivity.deepLinkType);
		assertEquals(401, SidebarActivity.deepLinkId);
		assertEquals("anna", SidebarActivity.deepLinkUsername);
		assertEquals(1, SidebarActivity.shouldDeepLink);
	}

	@Test public void aTrackLinkOpensItsAlbumWithTheTrackHighlighted() throws Exception {
		splash(link("https://www.melratix.example/tracks/308-paper-sky"));
		SidebarActivity activity = mainScreen();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Paper Sky"));
		// The album's title is the first text of the track list.
		assertEquals("Glass Mornings", Screen.texts(Screen.currentFragment(activity).getView()).get(0));
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		// Only the linked track's row may have the light grey background; the Afterglow row is
		// checked to be not grey.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Screen.texts(row).contains("Paper Sky") || Screen.texts(row).contains("Afterglow")) {
				Drawable background = row.findViewById(R.id.relEntity).getBackground();
				// Grey means a ColorDrawable of exactly the lightgrey colour; any other background
				// counts as not highlighted.
				boolean grey = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == activity.getResources().getColor(R.color.lightgrey);
				assertEquals(Screen.texts(row).contains("Paper Sky"), grey);
			}
		}
	}

	@Test public void anArtistLinkOpensTheArtistPage() throws Exception {
		splash(link("https://www.melratix.example/artists/105-dune-harbour"));
		SidebarActivity activity = mainScreen();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof AlbumsFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Salt Roads (2014)"));
	}

	@Test public void aPlaylistLinkOpensTheUsersPlaylistAfterItsAccessCheck() throws Exception {
		splash(link("https://www.melratix.example/users/ben/playlists/402"));
		SidebarActivity activity = mainScreen();
		// The user segment of the path names the owner; once the access check passes, the playlist
		// opens with its name as the first text.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Road Trip"));
		assertEquals("Road Trip", Screen.texts(Screen.currentFragment(activity).getView()).get(0));
	}

	@Test public void aLinkToAMissingEntityShowsTheAvailabilityDialog() throws Exception {
		splash(link("https://www.melratix.example/albums/999"));
		// Album 999 does not exist on the backend, so the main screen shows an Availability dialog
		// with the loading-error text instead of a page.
		SidebarActivity activity = mainScreen();
		Screen.waitFor(() -> Screen.dialog() instanceof AlertDialog && dialogTexts().contains("Availability"));
		assertTrue(dialogTexts().contains(activity.getString(R.string.loading_error)));
	}

	@Test public void inOfflineModeTheLinkOpensOnceConnectivityIsEnabled() throws Exception {
		// the account was verified online before offline mode was switched on
		mainScreen();
		// Offline mode needs an account already verified online, shown by the authenticated
		// preference, so the test waits for it before switching offline.
		Screen.waitFor(() -> Main.get(SharedPreferences.class).getBoolean("authenticated", false));
		UiSettings uiSettings = Main.get(UiSettings.class);
		uiSettings.activateOfflineMode();

		splash(link("https://www.melratix.example/albums/205"));
		// Built without mainScreen() because the login already happened; while offline, the link
		// waits behind a Connectivity dialog.
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		Screen.waitFor(() -> Screen.dialog() instanceof AlertDialog && dialogTexts().contains("Connectivity"));
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog leaves offline mode, and only then is the linked album opened.
		Screen.waitFor(() -> !uiSettings.isOfflineModeActive());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("Satellite Heart"));
	}

	@Test public void aTipsAndTricksPushShowsItsTextOnTheMainScreen() throws Exception {
		splash(new Intent().putExtra("resource_type", "tips_and_tricks").putExtra("alert", "Long-press a song for more options."));
		// A tips push sets no pending link; its alert text is shown in a dialog on the main screen
		// instead.
		assertEquals(0, SidebarActivity.shouldDeepLink);
		mainScreen();
		Screen.waitFor(() -> Screen.dialog() instanceof AlertDialog && dialogTexts().contains("Tips and Tricks"));
		assertTrue(dialogTexts().contains("Long-press a song for more options."));
	}
}

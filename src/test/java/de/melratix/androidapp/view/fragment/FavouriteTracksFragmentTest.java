/*
 * Covers the favourite tracks list. One test removes and marks again a favourite from a track's
 * long-press dialog, and after each step it checks the favourite track ids on the server. The
 * other test checks the offline lists of the user and of another profile after some downloads.
 * pressInTrackDialog and showFavouriteSongs are package-visible for use by other tests. show waits
 * for a new fragment with a view, and afterPauseAndResume pauses and resumes the activity and
 * waits for the loaders before reading the texts.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import domain.models.Entity;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

/** The favourite tracks list of the profile, and marking and unmarking from a track's dialog. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTracksFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** Long-presses the track row and presses the given button of its dialog. */
	static void pressInTrackDialog(ListView list, String track, String button) throws Exception {
		// Only the child rows that are currently attached are scanned, so a row scrolled out of
		// view is not found; then no dialog opens and the wait below does not succeed.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screen.viewWithText(list.getChildAt(i), track) != null) {
				// Child indices count from the first visible row; for example, a first visible
				// position of 3 and child 1 give adapter position 4.
				int position = list.getFirstVisiblePosition() + i;
				// Calls the listener directly instead of simulating a touch, and each row that
				// contains the text is long-pressed.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, list.getAdapter().getItemId(position));
			}
		}
		// Waits for the dialog and also for the button inside it, since the button is clicked
		// next.
		Screen.waitFor(() -> Screen.dialog() != null && Screen.viewWithText(Screen.dialog().getWindow().getDecorView(), button) != null);
		Dialog dialog = Screen.dialog();
		Screen.viewWithText(dialog.getWindow().getDecorView(), button).performClick();
		// Waits for the dialog to close so that the caller's next step sees the result of the
		// press.
		Screen.waitFor(() -> !dialog.isShowing());
	}

	static Fragment showFavouriteSongs(SidebarActivity activity) throws Exception {
		final Fragment list = show(activity, CurrentProfile.getMyProfile());
		// The wait looks for a track that the logged-in user has as a favourite, so this helper
		// suits only that user's list.
		Screen.waitFor(() -> Screen.texts(list.getView()).contains("Glass Mornings"));
		return list;
	}

	private static Fragment show(SidebarActivity activity, CurrentProfile profile) throws Exception {
		Fragment before = Screen.currentFragment(activity);
		EntityViewLauncher.viewFavouriteSongs(activity, profile);
		Screen.waitFor(() -> Screen.currentFragment(activity) != before && Screen.currentFragment(activity).getView() != null);
		return Screen.currentFragment(activity);
	}

	@Test public void unmarkedAndMarkedAgainTrackFollowsOnServerAndList() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		final MelratixApi api = Main.get(MelratixApi.class);
		Fragment favourites = showFavouriteSongs(activity);
		assertTrue(favourites instanceof FavouriteTracksFragment);

		pressInTrackDialog((ListView) favourites.getView().findViewById(android.R.id.list), "Open Road", "Remove from favourites");
		// After "Open Road" is removed, the server's favourite tracks are exactly id 307.
		Screen.waitFor(() -> api.getFavoriteEntities(Entity.Track).equals(ImmutableList.of(307L)));
		// Opening the list again gives a fresh fragment that reflects the server change.
		favourites = showFavouriteSongs(activity);
		// Exact texts: the profile's username, then the remaining track and its artist.
		assertEquals(Arrays.asList("anna", "Glass Mornings", "Mira Solace"), Screen.texts(favourites.getView()));

		pressInTrackDialog((ListView) favourites.getView().findViewById(android.R.id.list), "Glass Mornings", "Remove from favourites");
		// Removing the last favourite empties the server list; the same fragment is reused, so the
		// row is still there for the next press.
		Screen.waitFor(() -> api.getFavoriteEntities(Entity.Track).isEmpty());
		// Marking it from the dialog again brings the server list back to id 307.
		pressInTrackDialog((ListView) favourites.getView().findViewById(android.R.id.list), "Glass Mornings", "Mark as favourite");
		Screen.waitFor(() -> api.getFavoriteEntities(Entity.Track).equals(ImmutableList.of(307L)));
	}

	/** Offline, a list keeps only the profile's downloaded favourites: no downloaded track that is no favourite, none of the user's favourites on another profile's list, nor that profile's favourites not downloaded. */
	@Test public void offlineTheListShowsOnlyTheProfilesDownloadedFavourites() throws Exception {
		backend.loginSubscriber("anna");
		// Keeps the controller so the activity can be paused and resumed later in the test.
		ActivityController<SidebarActivity> controller = Robolectric.buildActivity(SidebarActivity.class).setup();
		SidebarActivity activity = controller.get();
		showFavouriteSongs(activity);
		DownloadServiceTest.download(201L);
		DownloadServiceTest.download(203L);
		CurrentProfile ben = new CurrentProfile();
		ben.profileOfFan = Main.get(MelratixApi.class).getFan("ben").get(0);
		// The other profile's list is first loaded online, and "Low Orbit" is among its
		// favourites.
		Fragment bens = show(activity, ben);
		Screen.waitFor(() -> Screen.texts(bens.getView()).contains("Low Orbit"));

		Main.get(UiSettings.class).activateOfflineMode();
		// The already open list of the other profile is reloaded offline by pausing and resuming
		// the activity.
		List<String> texts = afterPauseAndResume(controller, bens);
		// The texts are used as the failure message, so a failed check shows what the list held.
		assertFalse(texts.toString(), texts.contains("Low Orbit") || texts.contains("Glass Mornings"));
		Fragment mine = show(activity, CurrentProfile.getMyProfile());
		// Offline loads run through the loader manager, so the test waits until no loader runs
		// before it reads the list.
		Screen.waitFor(() -> !mine.getLoaderManager().hasRunningLoaders());
		texts = afterPauseAndResume(controller, mine);
		// The user's offline list keeps the downloaded favourite and leaves out the two other
		// titles.
		assertTrue(texts.toString(), texts.contains("Glass Mornings") && !texts.contains("Lantern Song") && !texts.contains("Paper Sky"));
		Fragment bensOffline = show(activity, ben);
		Screen.waitFor(() -> !bensOffline.getLoaderManager().hasRunningLoaders());
		assertFalse(Screen.texts(bensOffline.getView()).contains("Glass Mornings"));
	}

	/** The texts of a list once its screen was paused and resumed, as on coming back to it. */
	private static List<String> afterPauseAndResume(ActivityController<SidebarActivity> controller, Fragment list) throws Exception {
		// Pauses and then resumes; waiting on the loaders covers any reload that the resume
		// starts.
		controller.pause().resume();
		Screen.waitFor(() -> !list.getLoaderManager().hasRunningLoaders());
		return Screen.texts(list.getView());
	}
}

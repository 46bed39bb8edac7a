/*
 * Shows the logged-in user's favourite albums online, downloads albums 203 and 201, and then turns
 * on offline mode. Offline, the user's list must keep a downloaded favourite but leave out a
 * downloaded album that is not a favourite, and another profile's list must not show the user's
 * album. The show helper opens the list for a given profile and waits until a new fragment with a
 * view is current.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import host.Backend;
import host.Screen;
import main.Main;
import settings.UiSettings;

/** The favourite albums list of a profile, online and in offline mode. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteAlbumsFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** Offline, the list keeps the user's downloaded favourites; a downloaded album that is no favourite stays out, as do the user's albums on another profile's list. */
	@Test public void offlineTheListShowsOnlyTheProfilesDownloadedFavourites() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		// Loading the list online first makes sure the favourites were seen before the downloads
		// and the switch to offline mode.
		Fragment online = show(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.texts(online.getView()).contains("Glass Mornings (2016)"));
		DownloadServiceTest.download(203L);
		DownloadServiceTest.download(201L);
		// Builds a profile for another user by fetching that fan from the API and assigning it
		// directly to the field.
		CurrentProfile ben = new CurrentProfile();
		ben.profileOfFan = Main.get(MelratixApi.class).getFan("ben").get(0);

		// Offline mode is switched on before the next show, so the fragment created there loads in
		// offline mode.
		Main.get(UiSettings.class).activateOfflineMode();
		Fragment mine = show(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.texts(mine.getView()).contains("Glass Mornings (2016)"));
		// Album rows carry a year suffix such as "(2016)", so the title is matched with
		// startsWith.
		assertFalse(Screen.texts(mine.getView()).stream().anyMatch(text -> text.startsWith("Lamplight Roads")));
		Fragment bens = show(activity, ben);
		Screen.waitFor(() -> Screen.texts(bens.getView()).contains("ben"));
		assertFalse(Screen.texts(bens.getView()).contains("Glass Mornings (2016)"));
	}

	/**
	 * Remembers the current fragment so that the wait ends only once a different fragment is
	 * current and has created its view; without this, the old list could be returned.
	 */
	private static Fragment show(SidebarActivity activity, CurrentProfile profile) throws Exception {
		Fragment before = Screen.currentFragment(activity);
		EntityViewLauncher.viewFavouriteAlbums(activity, profile);
		Screen.waitFor(() -> Screen.currentFragment(activity) != before && Screen.currentFragment(activity).getView() != null);
		return Screen.currentFragment(activity);
	}
}

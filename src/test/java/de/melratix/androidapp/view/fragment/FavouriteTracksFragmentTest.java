package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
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

import java.util.Arrays;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import domain.models.Entity;
import host.Backend;
import host.Screen;
import main.Main;

/** The favourite tracks list of the profile, and marking and unmarking from a track's dialog. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTracksFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** Long-presses the track row and presses the given button of its dialog. */
	static void pressInTrackDialog(ListView list, String track, String button) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screen.viewWithText(list.getChildAt(i), track) != null) {
				int position = list.getFirstVisiblePosition() + i;
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, list.getAdapter().getItemId(position));
			}
		}
		Screen.waitFor(() -> Screen.dialog() != null && Screen.viewWithText(Screen.dialog().getWindow().getDecorView(), button) != null);
		Dialog dialog = Screen.dialog();
		Screen.viewWithText(dialog.getWindow().getDecorView(), button).performClick();
		Screen.waitFor(() -> !dialog.isShowing());
	}

	static Fragment showFavouriteSongs(SidebarActivity activity) throws Exception {
		Fragment before = Screen.currentFragment(activity);
		EntityViewLauncher.viewFavouriteSongs(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) != before);
		final Fragment list = Screen.currentFragment(activity);
		Screen.waitFor(() -> Screen.texts(list.getView()).contains("Glass Mornings"));
		return list;
	}

	@Test public void unmarkedAndMarkedAgainTrackFollowsOnServerAndList() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		final MelratixApi api = Main.get(MelratixApi.class);
		Fragment favourites = showFavouriteSongs(activity);
		assertTrue(favourites instanceof FavouriteTracksFragment);

		pressInTrackDialog((ListView) favourites.getView().findViewById(android.R.id.list), "Open Road", "Remove from favourites");
		Screen.waitFor(() -> api.getFavoriteEntities(Entity.Track).equals(ImmutableList.of(307L)));
		favourites = showFavouriteSongs(activity);
		assertEquals(Arrays.asList("anna", "Glass Mornings", "Mira Solace"), Screen.texts(favourites.getView()));

		pressInTrackDialog((ListView) favourites.getView().findViewById(android.R.id.list), "Glass Mornings", "Remove from favourites");
		Screen.waitFor(() -> api.getFavoriteEntities(Entity.Track).isEmpty());
		pressInTrackDialog((ListView) favourites.getView().findViewById(android.R.id.list), "Glass Mornings", "Mark as favourite");
		Screen.waitFor(() -> api.getFavoriteEntities(Entity.Track).equals(ImmutableList.of(307L)));
	}
}

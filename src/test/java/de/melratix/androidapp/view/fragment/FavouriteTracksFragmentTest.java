package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

	static View withText(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Long-presses the track row and presses the given button of its dialog. */
	static void pressInTrackDialog(ListView list, String track, String button) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), track) != null) {
				int position = list.getFirstVisiblePosition() + i;
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, list.getAdapter().getItemId(position));
			}
		}
		Screen.waitFor(() -> Screen.dialog() != null && withText(Screen.dialog().getWindow().getDecorView(), button) != null);
		Dialog dialog = Screen.dialog();
		withText(dialog.getWindow().getDecorView(), button).performClick();
		Screen.waitFor(() -> !dialog.isShowing());
	}

	static Fragment showFavouriteSongs(SidebarActivity activity) throws Exception {
		Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		EntityViewLauncher.viewFavouriteSongs(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != before);
		final Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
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

/*
 * Tests the sidebar ListView of SidebarActivity. Each test logs a user in through the Backend
 * rule, builds the activity, then reads entries with getItemAtPosition or renders them with the
 * adapter's getView. start sets the account's subscription type on the backend server before
 * logging in, so the entries and click behaviour follow that role. click passes performItemClick a
 * freshly built row view together with the row's position and id.
 */
package de.melratix.androidapp.view.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import Permissions.SignupDialogFragment;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.MyMusicFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import de.melratix.androidapp.view.fragment.WhatsNewFragment;
import host.Backend;
import host.Screen;
import stubs.server.ApiServerTestHooks;

import com.solo.v2.android.R;

/** The sidebar menu: every entry opens its screen, and the entries follow the user's role. */
@RunWith(RobolectricTestRunner.class)
public class SidebarMenuAdapterTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void eachEntryOpensItsScreen() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		// The last entry is a Playlist only once playlists have loaded, so this wait makes the
		// loop below see the complete menu.
		Screen.waitFor(() -> menu.getItemAtPosition(menu.getCount() - 1) instanceof Playlist);
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			// Only entries that carry a fragment tag are clicked and checked; the rest are
			// skipped.
			if (item instanceof SidebarMenuAdapter.MenuDescription && ((SidebarMenuAdapter.MenuDescription) item).fragmentTag != null) {
				// Despite its name, activityClass holds the class the current fragment is checked
				// against.
				Class<?> screen = ((SidebarMenuAdapter.MenuDescription) item).activityClass;
				click(menu, i);
				Screen.waitFor(() -> screen.isInstance(Screen.currentFragment(activity)));
			}
		}
		// The final row is a playlist, which must open a track list titled with that playlist's
		// name.
		click(menu, menu.getCount() - 1);
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof TrackListFragment && "Sunday Morning".equals(activity.getTitle()));
	}

	@Test public void entriesFollowTheRole() throws Exception {
		assertTrue(entries("standard").contains("Settings"));
		assertFalse(entries("standard").contains("Log out"));
		assertTrue(entries("free").contains("Log out"));
		assertFalse(entries("free").contains("Settings"));
		// Kept in a variable because each entries() call builds and finishes a new activity.
		List<String> guest = entries("guest");
		assertTrue(guest.contains("Log in"));
		assertFalse(guest.contains("Settings"));
	}

	@Test public void aGuestGetsTheSignupOverlayForMyMusic() throws Exception {
		SidebarActivity activity = start("guest");
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			// Every entry pointing at MyMusicFragment is clicked; for a guest the screen must stay
			// on WhatsNewFragment and show the signup dialog instead.
			if (item instanceof SidebarMenuAdapter.MenuDescription && ((SidebarMenuAdapter.MenuDescription) item).activityClass == MyMusicFragment.class) {
				click(menu, i);
			}
		}
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignupDialogFragment.class.getName()) != null);
		assertTrue(Screen.currentFragment(activity) instanceof WhatsNewFragment);
	}

	private static SidebarActivity start(String subscriptionType) throws Exception {
		// The subscription ends far in the future, so the type alone, not expiry, decides the
		// role.
		ApiServerTestHooks.setSubscription(backend.server, "anna", "2099-12-31T23:59:59+00:00", subscriptionType);
		backend.login("anna");
		return Robolectric.buildActivity(SidebarActivity.class).setup().get();
	}

	private static List<String> entries(String subscriptionType) throws Exception {
		SidebarActivity activity = start(subscriptionType);
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			// getView with a null convertView inflates each row afresh, and all texts from all
			// rows go into one list, so a word matches if it appears in any entry.
			texts.addAll(Screen.texts(menu.getAdapter().getView(i, null, menu)));
		}
		// Each call builds its own activity, so it is finished before returning.
		activity.finish();
		return texts;
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}
}

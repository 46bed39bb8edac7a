/*
 * Answers a pending friend request from its dialog on the message board. Accepting must add the
 * requesting user to the friends, while rejecting must leave the single existing friend; either
 * way, no request may be left afterwards. openRequest sets up the request, logs in the recipient,
 * opens the board and taps the request row to show the dialog. Since the backend lives for the
 * whole class, carlaAsksAnnaAgain makes the request again before each answer.
 */
package de.melratix.androidapp.view.fragment;

import static de.melratix.androidapp.view.fragment.FanListFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import domain.exceptions.ApiException;
import domain.models.Fan;
import host.Backend;
import host.Screen;
import main.Main;

/** carla's friend request to anna on the message board, answered from its dialog. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoardFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	@Test public void acceptingARequestMakesAFriend() throws Exception {
		SidebarActivity activity = openRequest();
		Screen.dialog().findViewById(R.id.req_accept).performClick();
		// Waits both for the dashboard to be current and for the dialog to be gone.
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && Screen.dialog() == null);
		assertTrue(friends().contains("carla"));
		assertTrue(Main.get(MelratixApi.class).getFriendRequests().isEmpty());
	}

	@Test public void rejectingARequestRemovesIt() throws Exception {
		SidebarActivity activity = openRequest();
		Screen.dialog().findViewById(R.id.req_reject).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof DashboardFragment && Screen.dialog() == null);
		// The string form shows that the one earlier friend is the only friend left.
		assertEquals("[ben]", friends().toString());
		assertTrue(Main.get(MelratixApi.class).getFriendRequests().isEmpty());
	}

	private static SidebarActivity openRequest() throws Exception {
		// This runs before the recipient logs in, because it logs in as the requesting user.
		carlaAsksAnnaAgain();
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		EntityViewLauncher.viewMessageBoard(activity, CurrentProfile.getMyProfile());
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof MessageBoardFragment && Screen.texts(Screen.currentFragment(activity).getView()).contains("carla"));
		// The board also shows a message besides the request.
		assertTrue(Screen.texts(Screen.currentFragment(activity).getView()).contains("Have you heard Low Orbit yet?"));
		tap(activity, "carla");
		// The dialog is read right after the tap, without a wait, so the tap must show it at once.
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("carla has sent you a friend request"));
		return activity;
	}

	/** The stand-in is loaded once for the class, so a request answered by the other test is made again. */
	private static void carlaAsksAnnaAgain() throws Exception {
		// Logged in with login rather than loginSubscriber, as the requesting user.
		backend.login("carla");
		try {
			// Ends any friendship made by the other test; the ApiException thrown when there is
			// none is ignored.
			Main.get(MelratixApi.class).removeFriend("anna");
		} catch (ApiException notFriends) {
		}
		try {
			// Sends the request again; the ApiException thrown when one is already waiting is
			// ignored, so a request is pending either way.
			Main.get(MelratixApi.class).inviteFriend("anna");
		} catch (ApiException alreadyWaiting) {
		}
	}

	/**
	 * Collects the usernames of the logged-in user's friends, in the order the API returns them.
	 */
	private static java.util.List<String> friends() throws Exception {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (Fan fan : Main.get(MelratixApi.class).getFriends()) {
			names.add(fan.getFanUsername());
		}
		return names;
	}
}

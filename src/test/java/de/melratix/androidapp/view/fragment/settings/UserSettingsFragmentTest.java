/*
 * Opens user settings by clicking the sidebar entry whose MenuDescription targets
 * UserSettingsFragment, then reaches settings rows by fixed adapter positions. The first test
 * reads row labels, checks that ticking a checkbox writes to the "melratix" preferences, that the
 * support row starts a mailto intent, and that the About row opens LicensesFragment. The second
 * test fakes a connected mobile network and checks that the download state follows the mobile
 * download checkbox. The fixed positions tie both tests to the row order of the settings adapter.
 */
package de.melratix.androidapp.view.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.SidebarMenuAdapter;
import de.melratix.androidapp.view.fragment.LicensesFragment;
import host.Backend;
import host.Screen;
import main.Main;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsFragmentTest {
	@ClassRule public static final Backend backend = new Backend();

	/** The sidebar's Settings lists the rows; a checkbox stores its choice, About shows the licences, support opens a mail. */
	@Test public void settingsRows() throws Exception {
		SidebarActivity activity = openSettings();
		// Index 1 is the row's second text, with the label first.
		assertEquals("Logged in as anna", rowTexts(activity, 0).get(1));
		assertEquals("High quality streaming", rowTexts(activity, 4).get(0));
		assertEquals("1.0 (1)", rowTexts(activity, 12).get(1));

		row(activity, 4).findViewById(R.id.checkbox).performClick();
		// The preference is read right after the click, with no wait, so the write is expected to
		// happen synchronously.
		assertTrue(activity.getSharedPreferences("melratix", 0).getBoolean("high_track_stream", false));

		row(activity, 11).findViewById(R.id.buttonWidget).performClick();
		// Taken straight from the started-activity queue, so the mail intent is started without a
		// chooser.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getData().toString().startsWith("mailto:feedback@example.com?subject="));

		row(activity, 12).findViewById(R.id.buttonWidget).performClick();
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof LicensesFragment);
		assertTrue(Screen.texts(Screen.currentFragment(activity).getView()).contains("Guava: Apache License 2.0"));
	}

	/** Unset, "Download over mobile data" shows what the downloads do: nothing over mobile data until it is ticked. */
	@Test public void mobileDownloadRowShowsTheDownloadRule() throws Exception {
		SidebarActivity activity = openSettings();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network, so the download rule depends only on the checkbox.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		CheckBox box = (CheckBox) row(activity, 3).findViewById(R.id.checkbox);
		assertFalse(box.isChecked());
		// Unticked over mobile data, downloads report THREE_G_DISALLOWED.
		assertEquals(DownloadProcessState.THREE_G_DISALLOWED, Main.get(DownloadManager.class).getDownloadProcessState());

		box.performClick();
		// After ticking, any other state passes; the test requires only that the block is lifted.
		assertNotEquals(DownloadProcessState.THREE_G_DISALLOWED, Main.get(DownloadManager.class).getDownloadProcessState());
	}

	private static SidebarActivity openSettings() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.sidebar_list);
		// Every entry that targets UserSettingsFragment is clicked; the wait below then holds
		// until that fragment is current.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			if (item instanceof SidebarMenuAdapter.MenuDescription && ((SidebarMenuAdapter.MenuDescription) item).activityClass == UserSettingsFragment.class) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			}
		}
		Screen.waitFor(() -> Screen.currentFragment(activity) instanceof UserSettingsFragment);
		return activity;
	}

	private static View row(SidebarActivity activity, int position) {
		ListView list = ((ListFragment) Screen.currentFragment(activity)).getListView();
		// A null convertView gives a newly built row, not necessarily the view on screen; clicks
		// act through whatever getView attaches to it.
		return list.getAdapter().getView(position, null, list);
	}

	private static java.util.List<String> rowTexts(SidebarActivity activity, int position) {
		return Screen.texts(row(activity, position));
	}
}

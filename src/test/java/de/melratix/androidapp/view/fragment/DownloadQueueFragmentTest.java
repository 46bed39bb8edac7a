/*
 * Drives the download queue screen end to end under Robolectric. A subscriber logs in, the tracks
 * of album 201 are queued through the download manager, and the sidebar activity starts straight
 * on the queue fragment through its "fragment" extra. The test first toggles pause and resume,
 * checking the stored "DownloadingPaused" flag, the button label and the notification with id 1001
 * after each click. It then drags and removes rows in edit mode and checks the order of the active
 * downloads in the database. The titles helper turns tracks into a title list so that this order
 * can be compared.
 */
package de.melratix.androidapp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.melratix.androidapp.downloadservice.DownloadServiceTest;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.view.activity.SidebarActivity;
import domain.models.Track;
import host.Backend;
import host.Screen;
import main.Main;

/** The download queue screen as its notification opens it, with the album's three tracks queued. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueFragmentTest {
	/**
	 * A class rule, so one backend serves the whole class, and its logins and data changes last
	 * across every test of this class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	@Test public void pauseResumeReorderAndRemove() throws Exception {
		backend.loginSubscriber("anna");
		Context app = RuntimeEnvironment.getApplication();
		// Sets up the network and storage conditions that the downloads run under, before any
		// track is queued.
		DownloadServiceTest.onWifiWithInternalStorage();
		SharedPreferences preferences = Main.get(SharedPreferences.class);
		Main.get(DownloadManager.class).downloadTracks(Main.get(MelratixApi.class).getAlbumsById(ImmutableList.of(201L)).get(0));
		Intent intent = new Intent(app, SidebarActivity.class).putExtra("fragment", DownloadQueueFragment.class.getName());
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class, intent).setup().get();
		// The queue fills asynchronously, so the test waits until a queued title appears before it
		// looks up any views.
		Screen.waitFor(() -> Screen.texts(activity.getWindow().getDecorView()).contains("Harbour Lights"));
		TextView button = (TextView) activity.findViewById(R.id.download_txt);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The first click pauses: the flag turns true, the button offers start, and the
		// notification says downloads are paused, with a first action whose intent carries
		// "StartAction".
		activity.findViewById(R.id.start_download).performClick();
		assertTrue(preferences.getBoolean("DownloadingPaused", false));
		assertEquals(app.getString(R.string.download_start), button.getText().toString());
		// Both the paused and the downloading state are read under id 1001, so each state replaces
		// the same notification.
		Notification paused = shadowOf(notifications).getNotification(1001);
		assertEquals("Downloads Paused", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("StartAction", shadowOf(paused.actions[0].actionIntent).getSavedIntent().getAction());

		// The second click resumes: the flag turns false, the label goes back to pause, and
		// notification 1001 takes the downloading title.
		activity.findViewById(R.id.start_download).performClick();
		assertFalse(preferences.getBoolean("DownloadingPaused", true));
		assertEquals(app.getString(R.string.download_pause), button.getText().toString());
		assertEquals(app.getString(R.string.downloading_track), shadowOf(notifications).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		activity.findViewById(R.id.edit_btn).performClick();
		// Idles the main looper so the work that the edit click posted is done before the list is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Upward: the last row goes first.
		Screen.drag(list, "Harbour Lights", "Open Road");
		// Reuses the remove-icon helper of the playlists test to drop one row from the queue.
		PlaylistsFragmentTest.tapRemoveIcon(list, "Lantern Song");
		// Accepting commits both the drag and the removal, so the database then holds two tracks
		// in the new order.
		activity.findViewById(R.id.accept).performClick();
		// The key set of the active downloads is compared with a list, so the test relies on that
		// map iterating in queue order.
		Screen.waitFor(() -> titles(Main.get(DownloadDb.class).getActiveDownloads().keySet()).equals(ImmutableList.of("Harbour Lights", "Open Road")));
		Screen.waitFor(() -> !Screen.texts(activity.getWindow().getDecorView()).contains("Lantern Song"));
		// After the edit is accepted, the flag is expected to read paused again.
		assertTrue(preferences.getBoolean("DownloadingPaused", false));
	}

	/**
	 * Keeps the iteration order and returns a plain list, which equals an ImmutableList holding
	 * the same titles in the same order.
	 */
	private static List<String> titles(Iterable<Track> tracks) {
		List<String> titles = new ArrayList<String>();
		for (Track track : tracks) titles.add(track.getTitle());
		return titles;
	}
}

/*
 * Covers playlists in the My Music screens and the operations behind them. The tests create a
 * playlist from its dialog, add a track or a whole album, rename, reorder and remove tracks in
 * edit mode, and delete playlists, also while a filter is typed. Each test acts on the views and
 * then checks the result on the server through the API, by title or by id, using the static
 * helpers that other test classes also call. Edits made in edit mode reach the server only after
 * sendQueued drives the operation queue. Two tests instead pass operation objects to execute
 * directly, one of them with the device offline and the server stopped.
 */
package de.melratix.androidapp.view.fragment;

import static de.melratix.androidapp.mymusicservice.MyMusicOperationQueueServiceTest.execute;
import static de.melratix.androidapp.mymusicservice.MyMusicOperationQueueServiceTest.runStartedQueueService;
import static de.melratix.androidapp.view.fragment.FavouriteTracksFragmentTest.pressInTrackDialog;
import static de.melratix.androidapp.view.fragment.MyMusicFragmentTest.openFromSidebar;
import static de.melratix.androidapp.view.fragment.MyMusicFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.operations.AppendTracksContainerOperation;
import de.melratix.androidapp.model.operations.AppendTracksOperation;
import de.melratix.androidapp.model.operations.CreateOperation;
import de.melratix.androidapp.mymusicservice.MyMusicOperationQueue;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;
import host.Backend;
import host.Screen;
import main.Main;
import online.Connectivity;

/** Creating a playlist, adding to it, editing (renaming, reordering) it on its page and deleting it from My Music. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsFragmentTest {
	/**
	 * One backend instance serves every test in the class.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/** Taps the remove icon of the row showing the text, as a finger on the drag-sort list would. */
	static void tapRemoveIcon(ListView list, String text) throws Exception {
		Screen.waitFor(() -> true);
		// The icon is looked up inside the row whose texts include the given text; a down and then
		// an up event are sent to the list at that icon, in that order, as one tap.
		View icon = Screen.row(list, text).findViewById(R.id.remove_icon);
		Screen.touch(list, icon, MotionEvent.ACTION_DOWN);
		Screen.touch(list, icon, MotionEvent.ACTION_UP);
	}

	/** Waits for the edit to reach the queue, which happens on a worker thread, and sends it. */
	static void sendQueued() throws Exception {
		// Without this wait the queue service could start before the edit has been queued and find
		// nothing to send.
		Screen.waitFor(() -> Main.get(MyMusicOperationQueue.class).size() > 0);
		runStartedQueueService();
		// Returns only once every queued operation has left the queue.
		Screen.waitFor(() -> Main.get(MyMusicOperationQueue.class).size() == 0);
	}

	/**
	 * Scans the logged-in subscriber's playlists on the server and returns the first one whose
	 * title matches exactly, or null when none does; tests compare with null to prove a deletion.
	 */
	static Playlist onServer(String title) throws Exception {
		for (Playlist playlist : Main.get(MelratixApi.class).getMyPlaylists(null)) {
			if (playlist.getTitle().equals(title)) {
				return playlist;
			}
		}
		return null;
	}

	/**
	 * Returns the ids in the order the server's playlist details list them, so callers can assert
	 * order as well as membership.
	 */
	static List<Long> trackIdsOnServer(long playlist) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (EntityObject track : Main.get(MelratixApi.class).getMyPlaylistDetails(playlist).get(Entity.Track)) {
			ids.add(track.getId());
		}
		return ids;
	}

	@Test public void newPlaylistGetsATrackFromTheTrackDialog() throws Exception {
		Fragment myMusic = openFromSidebar(backend, "anna", MyMusicFragment_Playlist.class);
		final PlaylistsFragment playlists = tab(myMusic, PlaylistsFragment.class);
		// Waits for an existing playlist so that the list has loaded before the create row is
		// tapped.
		Screen.waitFor(() -> Screen.texts(playlists.getListView()).contains("Sunday Morning"));

		Screen.tapRow(playlists.getListView(), "Create new playlist");
		Screen.waitFor(() -> Screen.dialog() != null);
		Dialog create = Screen.dialog();
		((TextView) create.findViewById(R.id.inputBox)).setText("Gym");
		create.findViewById(R.id.createButton).performClick();
		// Server and list are polled together, as the new playlist shows up in each on its own.
		Screen.waitFor(() -> onServer("Gym") != null && Screen.texts(playlists.getListView()).contains("Gym"));

		final TrackListFragment tracks = tab(myMusic, TrackListFragment.class);
		pressInTrackDialog(tracks.getListView(), "Open Road", "Add to");
		// The chooser dialog must list the new playlist before its row can be tapped.
		Screen.waitFor(() -> Screen.viewWithText(Screen.dialog().getWindow().getDecorView(), "Gym") != null);
		Screen.tapRow((ListView) Screen.dialog().findViewById(R.id.list), "Gym");
		// A count of 1 shows that the append reached the server, and the id check then proves it
		// was track 301.
		Screen.waitFor(() -> onServer("Gym").getTrackCount() == 1);
		assertEquals(Arrays.asList(301L), trackIdsOnServer(onServer("Gym").getId()));
	}

	@Test public void editOnThePlaylistPageRenamesItAndDropsARemovedTrack() throws Exception {
		// A playlist of its own: the other tests find anna's playlists as the catalogue has them.
		backend.loginSubscriber("anna");
		MelratixApi api = Main.get(MelratixApi.class);
		// Created with 307, 301 and 310 in that order; the drag and the removal below are checked
		// against this order.
		long breakfast = api.createPlaylist("Breakfast", api.getTracksById(ImmutableList.of(307L, 301L, 310L)));
		Fragment myMusic = openFromSidebar(backend, "anna", MyMusicFragment_Playlist.class);
		final PlaylistsFragment playlists = tab(myMusic, PlaylistsFragment.class);
		Screen.waitFor(() -> Screen.texts(playlists.getListView()).contains("Breakfast"));
		Screen.tapRow(playlists.getListView(), "Breakfast");
		// Tapping the playlist replaces the container's fragment with a track list, so the test
		// polls for it rather than assuming it.
		Screen.waitFor(() -> myMusic.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackListFragment);
		final TrackListFragment page = (TrackListFragment) myMusic.getFragmentManager().findFragmentById(R.id.fragment_container);
		Screen.waitFor(() -> Screen.texts(page.getListView()).contains("Township Swing"));

		// Edit mode comes first; only then does a click on the title open the rename dialog.
		page.getView().findViewById(R.id.editImage).performClick();
		page.getView().findViewById(R.id.playlist_title).performClick();
		Screen.waitFor(() -> Screen.dialog() != null);
		Dialog title = Screen.dialog();
		((TextView) title.findViewById(R.id.inputBox)).setText("Morning Mix");
		title.findViewById(R.id.createButton).performClick();
		Screen.waitFor(() -> true);
		// The drag turns 307, 301, 310 into 310, 307, 301, and removing track 301 leaves 310, 307,
		// as the last assertion checks.
		Screen.drag(page.getListView(), "Township Swing", "Glass Mornings");
		tapRemoveIcon(page.getListView(), "Open Road");
		page.getView().findViewById(R.id.accept).performClick();
		// Nothing of the edit is checked before the queue has been drained.
		sendQueued();

		// The same id under the new title shows that the playlist was renamed, not created anew.
		assertEquals(breakfast, onServer("Morning Mix").getId());
		assertEquals(Arrays.asList(310L, 307L), trackIdsOnServer(breakfast));
	}

	@Test public void playlistRemovedInEditModeIsDeletedOnTheServer() throws Exception {
		Fragment myMusic = openFromSidebar(backend, "ben", MyMusicFragment_Playlist.class);
		final PlaylistsFragment playlists = tab(myMusic, PlaylistsFragment.class);
		Screen.waitFor(() -> Screen.texts(playlists.getListView()).contains("Road Trip"));

		// Switches the playlists list into edit mode so that rows offer the remove icon.
		playlists.getView().findViewById(R.id.manual_sort).performClick();
		tapRemoveIcon(playlists.getListView(), "Road Trip");
		playlists.getView().findViewById(R.id.accept).performClick();
		sendQueued();
		assertEquals(null, onServer("Road Trip"));
	}

	/** With text in the filter field, a playlist removed in edit mode is gone from the server and from the filtered list. */
	@Test public void playlistRemovedWhileFilteredIsGoneFromServerAndList() throws Exception {
		backend.loginSubscriber("carla");
		MelratixApi api = Main.get(MelratixApi.class);
		// Three empty playlists, two of which match the filter text, so the filter can be seen to
		// hide one.
		api.createPlaylist("Rainy Day", ImmutableList.<Track>of());
		api.createPlaylist("Rainy Night", ImmutableList.<Track>of());
		api.createPlaylist("Workout", ImmutableList.<Track>of());
		Fragment myMusic = openFromSidebar(backend, "carla", MyMusicFragment_Playlist.class);
		final PlaylistsFragment playlists = tab(myMusic, PlaylistsFragment.class);
		Screen.waitFor(() -> Screen.texts(playlists.getListView()).contains("Workout"));

		((TextView) playlists.getView().findViewById(R.id.filter_field)).setText("rainy");
		Screen.waitFor(() -> !Screen.texts(playlists.getListView()).contains("Workout"));
		playlists.getView().findViewById(R.id.manual_sort).performClick();
		tapRemoveIcon(playlists.getListView(), "Rainy Night");
		playlists.getView().findViewById(R.id.accept).performClick();
		sendQueued();
		assertEquals(null, onServer("Rainy Night"));
		// The playlist hidden by the filter must still exist on the server after the removal.
		assertEquals(false, onServer("Workout") == null);
		// What remains is the create row, the one left match and its summary line, which reads 0
		// songs, 0 mins for an empty playlist.
		assertEquals(Arrays.asList("Create new playlist", "Rainy Day", "0 songs, 0 mins"), Screen.texts(playlists.getListView()));
	}

	@Test public void albumAddedFromItsPageJoinsThePlaylist() throws Exception {
		backend.loginSubscriber("carla");
		MelratixApi api = Main.get(MelratixApi.class);
		// Starts with one track, so a count above 1 means the album has arrived.
		long nightDrive = api.createPlaylist("Night Drive", api.getTracksById(ImmutableList.of(301L)));
		Fragment myMusic = openFromSidebar(backend, "carla", MyMusicFragment_Albums.class);
		final AlbumsFragment albums = tab(myMusic, AlbumsFragment.class);
		Screen.waitFor(() -> Screen.texts(albums.getListView()).contains("Low Orbit (2016)"));
		Screen.tapRow(albums.getListView(), "Low Orbit (2016)");
		Screen.waitFor(() -> myMusic.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackListFragment);
		final TrackListFragment page = (TrackListFragment) myMusic.getFragmentManager().findFragmentById(R.id.fragment_container);
		Screen.waitFor(() -> page.getView().findViewById(R.id.addToImage) != null);

		page.getView().findViewById(R.id.addToImage).performClick();
		Screen.waitFor(() -> Screen.dialog() != null && Screen.viewWithText(Screen.dialog().getWindow().getDecorView(), "Night Drive") != null);
		Screen.tapRow((ListView) Screen.dialog().findViewById(R.id.list), "Night Drive");
		Screen.waitFor(() -> onServer("Night Drive").getTrackCount() > 1);
		// Track 301 stays first and the album's three tracks follow it.
		assertEquals(Arrays.asList(301L, 312L, 313L, 314L), trackIdsOnServer(nightDrive));
	}

	/** Offline, with the server out of reach, a track and a cached album each join an empty playlist made offline. */
	@Test public void offlineATrackAndAnAlbumJoinEmptyPlaylistsMadeOffline() throws Exception {
		backend.loginSubscriber("ben");
		MyMusicManager manager = Main.get(MyMusicManager.class);
		ImmutableList<Track> openRoad = Main.get(MelratixApi.class).getTracksById(ImmutableList.of(301L));
		// Built from ids here instead of being fetched, so nothing about the album object itself
		// needs the server later.
		Album lowOrbit = new Album(new Artist(104L, "", 1, null), "Low Orbit", 205L, 0, 0, 0, 1);
		// Read while still online, so the expected list comes from the server and its tracks can
		// be stored as cached downloads.
		ImmutableList<Track> lowOrbitTracks = manager.getTracks(lowOrbit, true);
		for (Track track : lowOrbitTracks) {
			Main.get(DownloadDb.class).addCachedDownload(track, null, "high");
		}
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so that the finally block can restore it.
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// Having no active network plus the broadcast moves the app's connectivity state to
		// offline; the wait confirms this before the server is stopped.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.waitFor(() -> !Main.get(Connectivity.class).isOnline());
		backend.server.stop();
		try {
			execute(new CreateOperation("Commute", null, ImmutableList.<Track>of(), false));
			execute(new CreateOperation("Walk", null, ImmutableList.<Track>of(), false));
			Map<String, Playlist> made = new HashMap<String, Playlist>();
			// The playlists made offline are found by title in the manager's own list.
			for (Playlist playlist : manager.getPlaylists()) {
				made.put(playlist.getTitle(), playlist);
			}
			execute(new AppendTracksOperation(openRoad, made.get("Commute")));
			execute(new AppendTracksContainerOperation(lowOrbit, made.get("Walk"), false));
			// Each playlist made offline reads back what was appended: the single track in one,
			// the album's cached tracks in the other.
			assertEquals(openRoad, manager.getTracks(made.get("Commute"), false));
			assertEquals(lowOrbitTracks, manager.getTracks(made.get("Walk"), false));
		} finally {
			// Restarts the server and restores the saved network, then broadcasts the change so
			// the app sees it again.
			backend.restart();
			shadowOf(connectivityManager).setActiveNetworkInfo(network);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/** A track added online follows the tracks the playlist has on the server, also one added elsewhere since the app read it. */
	@Test public void trackAddedOnlineKeepsATrackAddedElsewhere() throws Exception {
		backend.loginSubscriber("carla");
		MelratixApi api = Main.get(MelratixApi.class);
		long errands = api.createPlaylist("Errands", api.getTracksById(ImmutableList.of(301L)));
		// The app reads the playlist, as its page does; then another device adds a track.
		Main.get(MyMusicManager.class).getTracks(onServer("Errands"), true);
		api.updatePlaylistTracks(onServer("Errands"), api.getTracksById(ImmutableList.of(301L, 302L)));

		// Appending 303 has to build on the server's 301 and 302, not on the one-track copy the
		// app read, which gives 301, 302, 303.
		execute(new AppendTracksOperation(api.getTracksById(ImmutableList.of(303L)), onServer("Errands")));
		assertEquals(Arrays.asList(301L, 302L, 303L), trackIdsOnServer(errands));
	}
}

/*
 * Checks how MyMusicManager imports the user's playlists, favourite tracks, albums and artists
 * from the server and how later syncs bring in server-side changes. The first test registers an
 * Imports listener on the bus, starts a SidebarActivity to trigger the import, and checks the
 * manager's lists and the done notification. The other two start an import with
 * startUpdateIfPeriodicUpdateNeeded, change data through MelratixApi, then pass the server
 * session's last-updated times to startUpdateIfStale and wait for the change to show in the
 * manager. Each sync runs in the background, so every check waits on the manager's lists.
 */
package de.melratix.androidapp.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.CurrentSession;
import de.melratix.androidapp.view.activity.SidebarActivity;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;
import events.Bus;
import host.Backend;
import host.Screen;
import main.Main;

/** Import and later sync of the user's playlists and favourites from the server. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMyMusicManagerTest {
	/**
	 * The class-level Backend holds the users, their music and the server's change times.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * Collects every ImportFinishedEvent posted on the bus while it is registered.
	 */
	public static class Imports {
		final List<ImportFinishedEvent> finished = new ArrayList<ImportFinishedEvent>();

		@Subscribe public void importFinished(ImportFinishedEvent event) {
			finished.add(event);
		}
	}

	@Test public void firstStartImportsTheUsersMusicAndSaysSo() throws Exception {
		backend.loginSubscriber("anna");
		final Imports imports = new Imports();
		// Registered before the activity starts, so the import's event cannot be missed.
		Main.get(Bus.class).register(imports);
		// Starting the main screen triggers the first import.
		Robolectric.buildActivity(SidebarActivity.class).setup();
		// Waits until exactly one import has finished.
		Screen.waitFor(() -> imports.finished.size() == 1);

		MyMusicManager manager = Main.get(MyMusicManager.class);
		assertEquals("Sunday Morning", manager.getPlaylists().get(0).getTitle());
		assertEquals(2, manager.getFavTracks().size());
		assertEquals("Glass Mornings", manager.getAllFavAlbums().get(0).getTitle());
		assertEquals(2, manager.getArtists().size());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1111 reports the finished import.
		Notification done = shadowOf(notifications).getNotification(1111);
		assertEquals("Your music is imported", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test public void laterServerChangesArriveWhenTheSessionReportsThemNewer() throws Exception {
		backend.loginSubscriber("ben");
		final MyMusicManager manager = Main.get(MyMusicManager.class);
		// The first import gives the manager the user's two artists and no favourite albums.
		manager.startUpdateIfPeriodicUpdateNeeded();
		Screen.waitFor(() -> manager.getArtists().size() == 2);
		assertTrue(manager.getAllFavAlbums().isEmpty());

		// The server's times are whole seconds: its change comes a second after the import.
		Thread.sleep(1000);
		MelratixApi api = Main.get(MelratixApi.class);
		// Favourites an album this user has not favourited yet, directly on the server.
		api.setFavorited(new Album(new Artist(104L, "", 1, null), "Low Orbit", 205L, 0, 0, 0, 1), true);
		api.createPlaylist("Night Drive", manager.getFavTracks());
		CurrentSession session = api.getCurrentSession();
		// Hands the server's last-updated times to the manager, which is expected to sync only
		// what it finds newer than its own copy.
		manager.startUpdateIfStale(session.getPlaylistsLastUpdated(), session.getFavoritesLastUpdated());
		// Both lists change, so both playlists and favourites were synced.
		Screen.waitFor(() -> manager.getAllFavAlbums().size() == 1 && manager.getPlaylists().size() == 2);
		assertEquals("Low Orbit", manager.getAllFavAlbums().get(0).getTitle());
	}

	@Test public void lastPlaylistDeletedElsewhereDisappearsOnTheNextSync() throws Exception {
		backend.loginSubscriber("carla");
		MelratixApi api = Main.get(MelratixApi.class);
		// An empty playlist on the server before the first import, so the manager starts with
		// exactly one.
		api.createPlaylist("Left Behind", ImmutableList.<Track>of());
		final MyMusicManager manager = Main.get(MyMusicManager.class);
		manager.startUpdateIfPeriodicUpdateNeeded();
		Screen.waitFor(() -> manager.getPlaylists().size() == 1);

		// Keeps the deletion's change time a second later than the import's.
		Thread.sleep(1000);
		api.removePlaylists(manager.getPlaylists());
		CurrentSession session = api.getCurrentSession();
		// The server now lists no playlists, and the sync must empty the local list rather than
		// keep the old one.
		manager.startUpdateIfStale(session.getPlaylistsLastUpdated(), session.getFavoritesLastUpdated());
		Screen.waitFor(() -> manager.getPlaylists().isEmpty());
	}
}

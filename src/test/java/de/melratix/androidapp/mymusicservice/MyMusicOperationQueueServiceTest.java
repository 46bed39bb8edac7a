/*
 * Checks how playlist and favourite operations travel through MyMusicOperationQueue: execute
 * injects an operation and hands it to MyMusicManager, which queues it, and runStartedQueueService
 * then plays the system's part by running MyMusicOperationQueueService for each start intent the
 * app sent. The tests cover sending when online, a queued unfavourite surviving a sync, waiting
 * while offline until the connection returns, a deletion already done online, an operation refused
 * for a guest role, and a refused operation holding back the rest. Queue size and the server's
 * favourite and playlist lists are read after each step.
 */
package de.melratix.androidapp.mymusicservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.collect.ImmutableList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import Permissions.PermissionPolicy;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.FavoritesDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.impl.SetFavoriteOperation;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.operations.DeletePlaylistOperation;
import de.melratix.androidapp.model.operations.ReorderPlaylistsOperation;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.Track;
import host.Backend;
import host.Screen;
import main.Main;

/**
 * Playlist and favourite edits go through the Tape queue: the manager posts each operation on the
 * bus, the queue stores it and starts MyMusicOperationQueueService, which sends it when online.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicOperationQueueServiceTest {
	/**
	 * The class-level Backend is the server the queued operations go to; one test stops and
	 * restarts it.
	 */
	@ClassRule public static final Backend backend = new Backend();

	/** Does what the system does for each start the app asked for: runs the queue service. Returns the services run. */
	public static List<MyMusicOperationQueueService> runStartedQueueService() throws Exception {
		// Lets pending work run once before the started services are collected.
		Screen.waitFor(() -> true);
		List<MyMusicOperationQueueService> services = new ArrayList<MyMusicOperationQueueService>();
		Intent started;
		// Each start intent for the queue service gets its own service, built, created and started
		// with start id 1; intents for other services are consumed and ignored.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(MyMusicOperationQueueService.class.getName())) {
				services.add(Robolectric.buildService(MyMusicOperationQueueService.class, started).create().startCommand(0, 1).get());
			}
		}
		return services;
	}

	public static void execute(TwoStageOperation operation) throws Exception {
		((Injector) RuntimeEnvironment.getApplication()).inject(operation);
		Main.get(MyMusicManager.class).executeOperation(operation);
		// Lets the work the operation set off run once before the caller checks the result.
		Screen.waitFor(() -> true);
	}

	static Album album(long id) {
		// Builds an Album locally with the given id as both its id and part of its title, without
		// asking the server.
		return new Album(new Artist(101L, "The Copper Lanterns", 2, null), "Album " + id, id, 0, 3, 2013, 1);
	}

	@Test public void operationIsQueuedAndSentByTheService() throws Exception {
		backend.loginSubscriber("anna");
		final MelratixApi api = Main.get(MelratixApi.class);

		// After executing, the operation is queued once and the server's album favourites are
		// still only 203, so nothing went out before the service ran.
		execute(new SetFavoriteOperation(album(201L), true));
		final MyMusicOperationQueue queue = Main.get(MyMusicOperationQueue.class);
		assertEquals(1, queue.size());
		assertEquals(ImmutableList.of(203L), api.getFavoriteEntities(Entity.Album));

		runStartedQueueService();
		Screen.waitFor(() -> queue.size() == 0);
		// Once the service has sent it, the server lists 201 as well.
		assertEquals(ImmutableList.of(201L, 203L), api.getFavoriteEntities(Entity.Album));
	}

	/** An unfavourite still waiting in the queue survives a favourites sync that still lists the album. */
	@Test public void queuedUnfavouriteSurvivesAFavouritesSyncBeforeItIsSent() throws Exception {
		User carla = backend.loginSubscriber("carla");
		final MelratixApi api = Main.get(MelratixApi.class);
		api.setFavorited(album(201L), true);
		// An unfavourite of 205, queued but not yet sent while the server still lists the album.
		execute(new SetFavoriteOperation(album(205L), false));
		final MyMusicOperationQueue queue = Main.get(MyMusicOperationQueue.class);
		assertEquals(1, queue.size());

		final MyMusicManager manager = Main.get(MyMusicManager.class);
		manager.startUpdateIfPeriodicUpdateNeeded();
		Screen.waitFor(() -> !manager.getAllFavAlbums().isEmpty());
		// The sync must not bring 205 back as a favourite in the local FavoritesDb while its
		// unfavourite waits.
		assertFalse(Main.get(FavoritesDb.class).isFavorited(carla, album(205L)));
		assertEquals(1, manager.getAllFavAlbums().size());

		runStartedQueueService();
		Screen.waitFor(() -> queue.size() == 0);
		// Once the queued unfavourite is sent, only 201 is left on the server.
		assertEquals(ImmutableList.of(201L), api.getFavoriteEntities(Entity.Album));
	}

	@Test public void offlineTheOperationWaitsUntilTheConnectionReturns() throws Exception {
		backend.loginSubscriber("ben");
		final MelratixApi api = Main.get(MelratixApi.class);
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so the connection can be restored later.
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Records any uncaught exception and still passes it to the app's own handler, so a crash
		// while offline shows in the final check.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			uncaught.add(e);
			appHandler.uncaughtException(thread, e);
		});

		// A null active network and a CONNECTIVITY_ACTION broadcast tell the app it is offline,
		// and stopping the server makes any request fail.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		backend.server.stop();
		// As the entity dialogs do: the task tries the server at once and queues the operation.
		new MarkAsFavoriteTask(app, album(202L), true).execute();
		new MarkAsFavoriteTask(app, new Artist(101L, "The Copper Lanterns", 2, null), false).execute();
		final MyMusicOperationQueue queue = Main.get(MyMusicOperationQueue.class);
		Screen.waitFor(() -> queue.size() == 2);
		// Running the service while offline must leave both operations queued.
		runStartedQueueService();
		assertEquals(2, queue.size());

		backend.restart();
		shadowOf(connectivityManager).setActiveNetworkInfo(network);
		// The restored network, again announced by broadcast, makes the app start the queue
		// service once more.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runStartedQueueService();
		Screen.waitFor(() -> queue.size() == 0);
		assertEquals(ImmutableList.of(202L), api.getFavoriteEntities(Entity.Album));
		// The artist unfavourite removed 101 from the server's favourite artists, leaving 104.
		assertEquals(ImmutableList.of(104L), api.getFavoriteEntities(Entity.Artist));
		assertEquals(ImmutableList.of(), uncaught);
	}

	@Test public void onlineDeletionSentTwiceLeavesTheQueueEmpty() throws Exception {
		backend.loginSubscriber("carla");
		final MelratixApi api = Main.get(MelratixApi.class);
		long id = api.createPlaylist("Scratch", ImmutableList.<Track>of());

		execute(new DeletePlaylistOperation(ImmutableList.of(new PlaylistBuilder().id(id).title("Scratch").build())));
		// The deletion already reached the server when executed, yet one operation is still
		// queued.
		assertEquals(ImmutableList.of(), api.getMyPlaylists(null));
		final MyMusicOperationQueue queue = Main.get(MyMusicOperationQueue.class);
		assertEquals(1, queue.size());
		// Sending the already done deletion again must still leave the queue empty.
		runStartedQueueService();
		Screen.waitFor(() -> queue.size() == 0);
	}

	@Test public void deletionDeniedToAGuestIsNeitherDoneNorQueued() throws Exception {
		backend.loginSubscriber("anna");
		final MelratixApi api = Main.get(MelratixApi.class);
		// With the role set to guest, deleting a playlist is refused.
		Main.get(PermissionPolicy.class).setUserRole("guest");
		Playlist sundayMorning = new PlaylistBuilder().id(401L).title("Sunday Morning").build();
		try {
			// The refusal arrives as a MyMusicException thrown from execute, so reaching fail
			// means it was allowed.
			execute(new DeletePlaylistOperation(ImmutableList.of(sundayMorning)));
			fail("a guest may not delete playlists");
		} catch (MyMusicException denied) {
		}
		// Nothing is queued and the server still has its one playlist.
		assertEquals(0, Main.get(MyMusicOperationQueue.class).size());
		assertEquals(1, api.getMyPlaylists(null).size());
	}

	@Test public void operationTheServerRefusesStaysAtTheHeadAndHoldsBackTheRest() throws Exception {
		backend.loginSubscriber("ben");
		final MelratixApi api = Main.get(MelratixApi.class);
		// A reorder naming playlist 401 with an empty playlist list, which the server refuses,
		// queued ahead of a favourite.
		execute(new ReorderPlaylistsOperation(ImmutableList.of(401L), ImmutableList.<Playlist>of()));
		execute(new SetFavoriteOperation(album(205L), true));
		final MyMusicOperationQueue queue = Main.get(MyMusicOperationQueue.class);
		// Each service stops once the server has refused the head.
		for (MyMusicOperationQueueService service : runStartedQueueService()) {
			Screen.waitFor(() -> shadowOf(service).isStoppedBySelf());
		}

		// Both operations stay queued with the reorder at the head, and the favourite behind it
		// never reached the server.
		assertEquals(2, queue.size());
		assertTrue(queue.peek() instanceof ReorderPlaylistsOperation);
		assertFalse(api.getFavoriteEntities(Entity.Album).contains(205L));
	}
}

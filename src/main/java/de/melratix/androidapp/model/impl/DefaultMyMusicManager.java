/*
 * Keeps the signed-in user's playlists and favorite tracks, albums and artists in local databases
 * in step with the server, and serves merged, title-sorted lists read from those databases.
 * Background syncs run as Runnables on the injected executor. Each sync guards itself with its own
 * lock, stores its finish time in shared preferences and posts update events on the bus. A first
 * sync is recognised when both stored timestamps are missing; it also shows an ongoing
 * notification that waits on a two-count latch until both syncs have finished. initialize must be
 * called to register the SyncPlaylistEvent subscriber with the bus.
 */
package de.melratix.androidapp.model.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyAlbumsUpdatedEvent;
import de.melratix.androidapp.model.MyArtistsUpdatedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.MyTracksUpdatedEvent;
import de.melratix.androidapp.model.SyncPlaylistEvent;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.AlbumsDb;
import de.melratix.androidapp.model.db.ArtistsDb;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.FavoritesDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.PartialResult;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.view.activity.SidebarActivity;

import dependencies.Dependencies;

import domain.exceptions.ApiException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TracksContainer;
import domain.util.Entities;
import domain.util.TimeProvider;

import events.Bus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;

import online.Connectivity;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import settings.UiSettings;

public class DefaultMyMusicManager implements MyMusicManager, Dependencies.Component {
    /**
     * Sentinel meaning "never synced": the timestamp getters return it when the preference key is
     * missing, and the first-sync check compares against it with equals.
     */
    private static final DateTime LONG_LONG_AGO = new DateTime(2000, 1, 1, 0, 0);

    @Inject
    ExecutorService executor;
    @Inject
    NotificationManager notificationManager;
    @Inject
    MelratixApi api;
    @Inject
    DownloadDb downloadDb;
    @Inject
    FavoritesDb favoritesDb;
    @Inject
    AlbumsDb albumsDb;
    @Inject
    ArtistsDb artistsDb;
    @Inject
    TracksDb tracksDb;
    @Inject
    MyMusicDb myMusicDb;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    AuthenticationManager authenticationManager;
    @Inject
    Connectivity connectivity;
    @Inject
    UiSettings uiSettings;
    @Inject @Named("appcontext")private Context context;
    @Inject
    TimeProvider timeProvider;
    private final Bus bus;

    /**
     * Created with a count of two by startOngoingNotification, one count for each sync runnable.
     * It stays null until a first import starts, which is why both runnables check for null before
     * counting down. Counting down a latch that is already at zero has no effect, so later syncs
     * reuse it harmlessly.
     */
    private CountDownLatch syncLatch;
    /**
     * Both intervals default to 300 seconds until setUpdateIntervals replaces them.
     */
    private Seconds playlistInterval = Seconds.seconds(300);
    private Seconds favoritesInterval = Seconds.seconds(300);
    /**
     * Set before the import notification runnable is submitted and cleared by that runnable once
     * the latch releases; it stops a second first-sync import from starting while one is running.
     */
    private boolean importing = false;


    /**
     * Separate locks let playlists and favorites sync at the same time, while tryLock makes a
     * second run of the same kind return at once instead of queuing behind the first.
     */
    private final Lock favoritesUpdateLock = new ReentrantLock();
    private final Lock playlistsUpdateLock = new ReentrantLock();

    /**
     * Posts an indeterminate-progress notification, then blocks its executor thread until both
     * sync runnables have counted the latch down. It then replaces the notification with a
     * dismissable "done" message and posts ImportFinishedEvent.
     */
    private final Runnable waitForImportRunnable = new Runnable() {
        @Override
        public void run() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentText(context.getString(R.string.importing_music));
            builder.setContentTitle(context.getString(com.melratix.library.R.string.app_name));


            // Zero max and zero progress with indeterminate true show a spinning bar with no
            // percentage.
            builder.setProgress(0, 0, true);
            builder.setOngoing(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.noti_24);
                builder.setLargeIcon(LargeNotificationIcon);
                builder.setSmallIcon(R.drawable.noti_24);

            }else {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon_melratix);
                builder.setLargeIcon(LargeNotificationIcon);
                builder.setSmallIcon(R.drawable.icon_melratix);
            }

            Intent sidebarIntent = new Intent(context, SidebarActivity.class);

            // Request code 0 and no flags; tapping the notification opens SidebarActivity.
            PendingIntent pendingSidebarIntent = PendingIntent.getActivity(context, 0, sidebarIntent, 0);
            builder.setContentIntent(pendingSidebarIntent);



            // The same id is reused for the final notify call, so the finished message replaces
            // this one instead of adding a second notification.
            notificationManager.notify(1111, builder.build());
            try {
                // On interrupt the flag is restored and the runnable still goes on to clear
                // importing and post the finished state.
                syncLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing this lets a later periodic check start a new import if both timestamps are
            // still missing, for example when both syncs failed.
            importing = false;
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            builder.setContentText(context.getString(R.string.import_done));
            // Passing false with zero values removes the progress bar from the final notification.
            builder.setProgress(0, 0, false);
            notificationManager.notify(1111, builder.build());
            bus.post(new ImportFinishedEvent());
        }
    };

    private final Runnable syncPlaylistsRunnable = new Runnable() {
        @Override
        public void run() {
            // If another playlist sync holds the lock, this run returns at once without counting
            // down the latch.
            if(!playlistsUpdateLock.tryLock()) {
                return;
            }
            try {
                // On a first sync this is the sentinel, so all of the user's playlists are
                // requested. Afterwards only playlists changed since the last successful sync are
                // requested.
                DateTime lastUpdated = getPlaylistsLastUpdated();
                User user = authenticationManager.getUser();
                ImmutableList<Playlist> allPlaylists = api.getMyPlaylists(lastUpdated);
                // The full id list is fetched together with the changed playlists, and both are
                // passed to the database update.
                ImmutableList<Long> allPlaylistIds = api.getMyPlaylistIds();
                myMusicDb.updatePlaylists(user, allPlaylists, allPlaylistIds);
                // The timestamp is written only after the database update succeeds. Any exception
                // below skips it, so the next periodic check sees the playlists as stale and
                // retries.
                setPlaylistsUpdatedNow();
                bus.post(new MyMusicUpdatedEvent(allPlaylists));
            } catch(ApiException ae) {
            } catch(DbException dbe) {
            } catch(Exception e) {
            } finally {
                // Runs on success and on every swallowed failure, so the import notification never
                // waits on a sync that has ended.
                playlistsUpdateLock.unlock();
                if(syncLatch != null) {
                    syncLatch.countDown();
                }
            }
        }
    };

    /**
     * Syncs favorite tracks, then albums, then artists. An exception in any step skips the
     * remaining steps and the timestamp, so the whole favorites sync is retried on the next check.
     */
    private final Runnable syncFavoritesRunnable = new Runnable() {
        @Override
        public void run() {
            if(!favoritesUpdateLock.tryLock()) {
                return;
            }
            try {
                // Because tracks are synced first, a track failure also leaves albums and artists
                // unsynced for this run.
                syncTracks();
                syncAlbums();
                syncArtists();
                setFavoritesUpdatedNow();
            } catch(ApiException ae) {
            } catch(DbException dbe) {
            } catch(Exception e) {
            } finally {
                // Same release-and-count-down rule as the playlist sync, keeping the two-count
                // latch balanced.
                favoritesUpdateLock.unlock();
                if(syncLatch != null) {
                    syncLatch.countDown();
                }
            }
        }

        // Takes the favorite artist ids from the server, reads whichever of them the local artist
        // table already holds, and fetches only the missing ones from the server. Example:
        // favorites [1, 2, 3], local table holds 1 and 3, so notFoundIds is [2] and the stored
        // list is [1, 3, 2], with local hits first and server results after them.
        private void syncArtists() throws ApiException, DbException {
            User user = authenticationManager.getUser();
            ImmutableList<Long> favoriteArtistIds= api.getFavoriteEntities(Entity.Artist);
            PartialResult<Artist> partialArtists = artistsDb.getArtistsById(favoriteArtistIds);
            ImmutableList<Artist> myArtists;
            // When every id is found locally, no server request is made for entity details.
            if(!partialArtists.notFoundIds.isEmpty()) {
                ImmutableList<Artist> artistsFromServer = api.getArtistsById(partialArtists.notFoundIds);
                myArtists = ImmutableList.<Artist>builder()
                        .addAll(partialArtists.foundEntities)
                        .addAll(artistsFromServer)
                        .build();
            } else {
                myArtists = partialArtists.foundEntities;
            }
            // The merged list is stored against the current user before the update event is
            // posted, so subscribers that read the database see the new data.
            favoritesDb.storeArtists(user, myArtists);
            bus.post(new MyArtistsUpdatedEvent());
        }


        // Same found-locally-then-fetch-missing merge as the artist sync, applied to favorite
        // albums.
        private void syncAlbums() throws ApiException, DbException {
            User user = authenticationManager.getUser();
            ImmutableList<Long> favoriteAlbumIds = api.getFavoriteEntities(Entity.Album);
            PartialResult<Album> partialAlbums = albumsDb.getAlbumsById(favoriteAlbumIds);
            ImmutableList<Album> myAlbums;
            if(!partialAlbums.notFoundIds.isEmpty()) {
                ImmutableList<Album> albumsFromServer = api.getAlbumsById(partialAlbums.notFoundIds);
                myAlbums = ImmutableList.<Album>builder()
                        .addAll(partialAlbums.foundEntities)
                        .addAll(albumsFromServer)
                        .build();
            } else {
                myAlbums = partialAlbums.foundEntities;
            }
            favoritesDb.storeAlbums(user, myAlbums);
            bus.post(new MyAlbumsUpdatedEvent());

        }

        // Same merge for favorite tracks. It runs first in the favorites sync.
        private void syncTracks() throws ApiException, DbException {
            User user = authenticationManager.getUser();
            ImmutableList<Long> favoriteTrackIds = api.getFavoriteEntities(Entity.Track);
            PartialResult<Track> partialTracks = tracksDb.getTracksById(favoriteTrackIds);
            ImmutableList<Track> myTracks;
            if(!partialTracks.notFoundIds.isEmpty()) {
                ImmutableList<Track> tracksFromServer = api.getTracksById(partialTracks.notFoundIds);
                myTracks = ImmutableList.<Track>builder()
                        .addAll(partialTracks.foundEntities)
                        .addAll(tracksFromServer)
                            .build();
            } else {
                myTracks = partialTracks.foundEntities;
            }
            favoritesDb.storeTracks(user, myTracks);
            bus.post(new MyTracksUpdatedEvent());
        }
    };

    /**
     * Only the bus comes through the constructor; the other collaborators are field-injected after
     * construction, so they are not usable inside the constructor.
     */
    @Inject
    public DefaultMyMusicManager(Bus bus) {
        this.bus = bus;
    }

    /* life cycle */

    @Override
    public void initialize(Dependencies dependencies) {
        // Registers the @Subscribe methods, which lets syncPlaylist receive SyncPlaylistEvent.
        bus.register(this);
    }

    @Override
    public void shutdown(Dependencies dependencies) {
        // Unregisters from the bus, after which SyncPlaylistEvent is no longer handled here.
        bus.unregister(this);
    }

    @Override
    public void setUpdateIntervals(Seconds playlistInterval, Seconds favoritesInterval) {
        this.playlistInterval = playlistInterval;
        this.favoritesInterval = favoritesInterval;
    }

    /**
     * Example: with a 300-second interval and a last update at 10:00:00, a call at 10:05:01 starts
     * a sync because 10:05:00 is before now. A call at exactly 10:05:00 does not. The first sync
     * ignores offline mode, while later periodic syncs are skipped whenever offline mode is on.
     */
    @Override
    public void startUpdateIfPeriodicUpdateNeeded() {
        final DateTime now = timeProvider.getTime();
        boolean firstSync =
                LONG_LONG_AGO.equals(getPlaylistsLastUpdated())
                        && LONG_LONG_AGO.equals(getFavoritesLastUpdated());

        // Only true when both timestamps are missing. If just one sync ever succeeded, the else
        // branch runs, and the missing side, at the sentinel plus the interval, is always in the
        // past, so it is synced without a notification.
        if(firstSync) {
            // A first import still running keeps its latch; no second one is started.
            if(importing) {
                return;
            }
            // Update sync has not been performed before, do full run on
            // playlists and favorites.
            startOngoingNotification();
            // The latch must exist before these syncs run, which startOngoingNotification ensures
            // by creating it first.
            startPlaylistUpdate();
            startFavoritesUpdate();
        } else {
            if(!uiSettings.isOfflineModeActive()) {
                if (getPlaylistsLastUpdated().plus(playlistInterval).isBefore(now)) {
                    // Playlists are stale, update them.
                    startPlaylistUpdate();
                }
                if (getFavoritesLastUpdated().plus(favoritesInterval).isBefore(now)) {
                    startFavoritesUpdate();
                }
            }
        }
    }

    @Override
    public void startUpdateIfStale(DateTime serverPlaylistsLastUpdated, DateTime serverFavoritesLastUpdated) {
        // No connectivity or offline-mode check is made here. A missing local timestamp reads as
        // the sentinel, so any server time after the start of 2000 triggers a sync.
        if(serverPlaylistsLastUpdated.isAfter(getPlaylistsLastUpdated())) {
            // Playlists on the server are newer than ours, kick off
            // an update.
            startPlaylistUpdate();
        }
        if(serverFavoritesLastUpdated.isAfter(getFavoritesLastUpdated())) {
            // Favorites on the server are newer than ours, kick off
            // an update.
            startFavoritesUpdate();
        }
    }

    /* getters */

    @Override
    public ImmutableList<Playlist> getPlaylists() {
        ImmutableList<Playlist> playlists;
        // Logged-out users and database errors both yield an empty list rather than an exception.
        if(!authenticationManager.isLoggedIn()) {
            playlists = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                playlists = myMusicDb.getPlaylists(user);
            } catch (DbException e) {
                playlists = ImmutableList.of();
            }
        }
        return playlists;
    }

    @Override
    public ImmutableList<Track> getTracks() {
        ImmutableList<Track> tracks;
        if(!authenticationManager.isLoggedIn()) {
            tracks = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                ImmutableList<Track> favTracks = favoritesDb.getTracks(user);
                ImmutableList<Track> downloadTracks = downloadDb.getTracks();
                // The set removes duplicates by equals and hashCode and keeps the first
                // occurrence, so a track that is both a favorite and downloaded appears once, as
                // its favorites copy. The result is then re-sorted by title.
                ImmutableSet<Track> combinedUnique = ImmutableSet.<Track>builder()
                        .addAll(favTracks)
                        .addAll(downloadTracks)
                        .build();
                // Sorting discards the insertion order, so favorites and downloads end up
                // interleaved by title.
                tracks = Entities.TRACK_TITLE_ORDERING.immutableSortedCopy(combinedUnique);
            } catch (DbException e) {
                tracks = ImmutableList.of();
            }
        }
        return tracks;
    }


    /* getters */

    @Override
    public ImmutableList<Track> getFavTracks() {
        ImmutableList<Track> tracks;
        if(!authenticationManager.isLoggedIn()) {
            tracks = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                ImmutableList<Track> favTracks = favoritesDb.getTracks(user);
                // Building a set from a single list still removes duplicate rows before sorting.
                ImmutableSet<Track> combinedUnique = ImmutableSet.<Track>builder()
                        .addAll(favTracks)
                        .build();
                tracks = Entities.TRACK_TITLE_ORDERING.immutableSortedCopy(combinedUnique);
            } catch (DbException e) {
                tracks = ImmutableList.of();
            }
        }
        return tracks;
    }

    /* getters */

    @Override
    public ImmutableList<Artist> getArtists() {
        ImmutableList<Artist> artists;
        if(!authenticationManager.isLoggedIn()) {
            artists = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                // Artists come only from favorites; unlike tracks and albums, no downloaded
                // entries are merged and no duplicates are removed.
                ImmutableList<Artist> artistsList = favoritesDb.getArtists(user);
                artists = Entities.ARTIST_TITLE_ORDERING.immutableSortedCopy(artistsList);
            } catch (DbException e) {
                artists = ImmutableList.of();
            }
        }
        return artists;
    }

    @Override
    public void executeOperation(TwoStageOperation operation) throws MyMusicException {
        // prepare runs on the caller's thread. If it throws, the operation is never posted.
        operation.prepare();
        bus.post(operation);
    }

    @Override
    public ImmutableList<Track> getTracks(final TracksContainer container, final boolean forceSync) throws MyMusicException {
        try {
            // Without forceSync, any cached tracks are returned with no network call. Only an
            // empty cache falls through to the sync path.
            if (!forceSync) {
                // Try to get tracks from db first.
                ImmutableList<Track> fromDb = tracksDb.getContainerTracks(container);
                if (!fromDb.isEmpty()) {
                    return fromDb;
                }
            }

            // When offline, cached tracks are returned even with forceSync set. The failure
            // message is raised only when there is nothing cached.
            if (!connectivity.isOnline() || uiSettings.isOfflineModeActive()) {
                ImmutableList<Track> fromDb = tracksDb.getContainerTracks(container);
                if(fromDb.isEmpty()) {
                    throw new MyMusicException("Could not sync container. Not connected.");
                } else {
                    return fromDb;
                }
            }
            if (container instanceof Playlist) {
                // Get the playlist details.
                Playlist playlist = (Playlist) container;
                // A dirty playlist keeps its local edits; fetching from the server here would
                // overwrite them in the track table.
                if(myMusicDb.isPlaylistDirty(playlist)) {
                    // Playlist is dirty, don't sync, just use the (modified)
                    // local data.
                    return tracksDb.getContainerTracks(container);
                } else {
                    // Playlist is not dirty, get playlist details from server.
                    ImmutableMap<Entity, ImmutableList<? extends EntityObject>> details =
                            api.getMyPlaylistDetails(playlist.getId());
                    // The details map is keyed by entity type; the value under the track key is
                    // cast to a track list.
                    ImmutableList<Track> fromServer = (ImmutableList<Track>) details.get(Entity.Track);
                    ImmutableList<Track> currentTracks = tracksDb.getContainerTracks(playlist);
                    // List equality compares element by element in order, so a reordered playlist
                    // counts as changed and is stored.
                    if (Objects.equal(fromServer, currentTracks)) {
                        // Nothing has changed, no need to persist the
                        // existing tracks.  Return the current tracks.
                        return currentTracks;
                    }
                    // Store the updated tracks.
                    tracksDb.storeContainerTracks(playlist, fromServer);

                    // Create playlist with updated track count and track
                    // length.
                    Playlist alteredPlaylist = new PlaylistBuilder(playlist)
                            .trackCountAndLengthFromTracks(fromServer).build();

                    User user = authenticationManager.getUser();
                    // A playlist the user only viewed gets its tracks cached but is not added to
                    // the user's own playlist list.
                    if (myMusicDb.hasPlaylistId(user, alteredPlaylist.getId())) {
                        // Only update the playlist if we already have it
                        // in our DB.
                        myMusicDb.addOrUpdatePlaylist(user, alteredPlaylist, fromServer);
                    }

                    // Broadcast the new event, inform the UI to update the
                    // views.
                    bus.post(new PlaylistUpdatedEvent(alteredPlaylist, fromServer, currentTracks, true));
                    return fromServer;
                }
            } else if (container instanceof Album) {
                ImmutableList<Track> tracks = api.getContainerTracks(container);
                tracksDb.storeContainerTracks(container, tracks);
                return tracks;
            } else {
                // Thrown inside the try, so it leaves the method wrapped in MyMusicException, as
                // the offline exception does; callers see only MyMusicException.
                throw new IllegalArgumentException("Unknown container: " + container.getContainerType());
            }
        } catch (Exception e) {
            throw new MyMusicException(e);
        }
    }

    @Override
    public boolean isMyPlaylist(Playlist playlist) {
        // A database failure reports the playlist as not owned.
        User user = authenticationManager.getUser();
        boolean isMyPlaylist = false;
        try {
            isMyPlaylist = myMusicDb.hasPlaylistId(user, playlist.getId());
        } catch (DbException e) {
            // Could not lookup in DB, safe return.
        }
        return isMyPlaylist;
    }

    /**
     * Merges favorite albums with downloaded offline albums, removes duplicates keeping the
     * favorites copy, and sorts by title.
     */
    @Override
    public ImmutableList<Album> getAlbums() {
        ImmutableList<Album> albums;
        if(!authenticationManager.isLoggedIn()) {
            albums = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                ImmutableList<Album> favAlbums = favoritesDb.getAlbums(user);
                ImmutableList<Album> downloadAlbums = downloadDb.getOfflineAlbums();
                ImmutableSet<Album> combinedUnique = ImmutableSet.<Album>builder()
                        .addAll(favAlbums)
                        .addAll(downloadAlbums)
                        .build();
                albums = Entities.ALBUM_TITLE_ORDERING.immutableSortedCopy(combinedUnique);
            } catch (DbException e) {
                albums = ImmutableList.of();
            }
        }
        return albums;
    }

    /**
     * Its body is the same as getAlbums: favorites plus offline albums, without duplicates, sorted
     * by title.
     */
    @Override
    public ImmutableList<Album> getAllAlbums() {
        ImmutableList<Album> albums;
        if(!authenticationManager.isLoggedIn()) {
            albums = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                ImmutableList<Album> favAlbums = favoritesDb.getAlbums(user);
                ImmutableList<Album> downloadAlbums = downloadDb.getOfflineAlbums();
                ImmutableSet<Album> combinedUnique = ImmutableSet.<Album>builder()
                        .addAll(favAlbums)
                        .addAll(downloadAlbums)
                        .build();
                albums = Entities.ALBUM_TITLE_ORDERING.immutableSortedCopy(combinedUnique);
            } catch (DbException e) {
                albums = ImmutableList.of();
            }
        }
        return albums;
    }

    /**
     * Favorites only; the set removes duplicate rows before the title sort.
     */
    @Override
    public ImmutableList<Album> getAllFavAlbums() {
        ImmutableList<Album> albums;
        if(!authenticationManager.isLoggedIn()) {
            albums = ImmutableList.of();
        } else {
            User user = authenticationManager.getUser();
            try {
                ImmutableList<Album> favAlbums = favoritesDb.getAlbums(user);
                ImmutableSet<Album> combinedUnique = ImmutableSet.<Album>builder()
                        .addAll(favAlbums)
                        .build();
                albums = Entities.ALBUM_TITLE_ORDERING.immutableSortedCopy(combinedUnique);
            } catch (DbException e) {
                albums = ImmutableList.of();
            }
        }
        return albums;
    }

    /* events */

    @Subscribe
    public void syncPlaylist(SyncPlaylistEvent spe) {
        // Runs on the executor with forceSync true, so the cached-tracks shortcut is skipped and
        // the server is consulted whenever online.
        executor.execute(new SyncPlaylistRunnable(spe.playlist));
    }

    /* private methods */

    private DateTime getPlaylistsLastUpdated() {
        // -1 marks a missing key and maps to the never-synced sentinel.
        long lastUpdated = sharedPreferences.getLong("PlaylistsLastUpdated", -1);
        return lastUpdated == -1 ? LONG_LONG_AGO : new DateTime(lastUpdated);
    }

    private DateTime getFavoritesLastUpdated() {
        long lastUpdated = sharedPreferences.getLong("FavoritesLastUpdated", -1);
        return lastUpdated == -1 ? LONG_LONG_AGO : new DateTime(lastUpdated);
    }

    private void setPlaylistsUpdatedNow() {
        // apply writes asynchronously, but later reads through the same preferences object already
        // see the new value.
        sharedPreferences.edit().putLong("PlaylistsLastUpdated", timeProvider.getTime().getMillis()).apply();
    }

    private void setFavoritesUpdatedNow() {
        sharedPreferences.edit().putLong("FavoritesLastUpdated", timeProvider.getTime().getMillis()).apply();
    }

    private void startPlaylistUpdate() {
        executor.submit(syncPlaylistsRunnable);
    }

    private void startFavoritesUpdate() {
        executor.submit(syncFavoritesRunnable);
    }

    private void startOngoingNotification() {
        // The flag and latch are set before the notification runnable is submitted, so the
        // runnable never awaits a null latch.
        importing = true;
        syncLatch = new CountDownLatch(2);
        executor.submit(waitForImportRunnable);
    }

    /**
     * Stays true from the start of a first import until both of its syncs have counted the latch
     * down.
     */
    public boolean isImporting() {
        return importing;
    }


    /**
     * Carries one playlist so the bus handler can hand the forced track sync to the executor.
     */
    private class SyncPlaylistRunnable implements Runnable {
        private final Playlist playlist;
        public SyncPlaylistRunnable(Playlist playlist) {
            this.playlist = playlist;
        }
        @Override
        public void run() {
            try {
                // Failures are swallowed. On success, getTracks itself stores the tracks and posts
                // the update event.
                getTracks(playlist, true);
            } catch (MyMusicException mme) { }
        }
    }
}

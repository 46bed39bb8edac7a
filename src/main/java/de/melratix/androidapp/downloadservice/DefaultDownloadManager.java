/*
 * Keeps track of offline downloads. It stores each track's and each container's download status in
 * a database, queues tracks for download, starts or halts the background download service, and
 * announces every change on the event bus. The queueing paths share one sequence: drop tracks
 * already downloaded; when online, also drop tracks whose token is missing or unplayable; write
 * the rest to the database; post one TrackStatusChangedEvent per track; then refresh the active
 * download count. The manager subscribes to its own status events to fill a small per-entity
 * status cache, which lets notifyStatusAsync answer without a database read. initialize must run
 * before status events flow, since it registers the bus subscriptions, and shutdown stops the
 * executor before unregistering.
 */
package de.melratix.androidapp.downloadservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import caching.CachedTrackData;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.DownloadCountChangedEvent;
import de.melratix.androidapp.downloadservice.events.DownloadQueueEditedEvent;
import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyAlbumsUpdatedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.SyncPlaylistEvent;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.TrackDownload;
import de.melratix.androidapp.model.exceptions.TokenException;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.webserver.OfflineTrackManager;

import dependencies.Dependencies;

import domain.models.Album;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;
import domain.util.Entities;
import domain.util.TimeProvider;

import downloads.covers.CoverDownloader;

import events.Bus;
import events.Event;
import events.Events;
import events.OfflineModeChangedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import main.Main;

import online.Connectivity;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.base.BaseSingleFieldPeriod;

import settings.UiSettings;

import storage.Storage;

/**
 * Runs as a dependency component with an initialize/shutdown lifecycle, and is also registered as
 * an events listener for connectivity changes.
 */
public final class DefaultDownloadManager implements DownloadManager, Dependencies.Component, Events.Listener {

    /**
     * Failed downloads get a second try only when they failed before now minus this period;
     * getNextTrack does the subtraction.
     */
    private static final BaseSingleFieldPeriod OLDER_FAILED_THRESHOLD = Minutes.minutes(60);

    private final DownloadDb downloadDb;
    /**
     * Application context, used only to start DownloadService.
     */
    private final Context context;
    /**
     * Holds the "DownloadingPaused" flag and the "allow_3g_downloads" setting, both read by
     * getDownloadProcessState.
     */
    private final SharedPreferences sharedPreferences;

    @Inject
    MyMusicManager myMusicManager;

    @Inject
    TracksDb tracksDb;

    @Inject
    TokenManager tokenManager;

    @Inject
    OfflineTrackManager offlineTrackManager;

    @Inject
    CachedTrackData cachedTrackData;

    @Inject
    Connectivity connectivity;

    @Inject
    Events events;

    /**
     * The provider may give null (no track directory). In that case file work is skipped, and a
     * DOWNLOADED status is reported as UNAVAILABLE.
     */
    @Inject
    @Named("TrackDownloadDir")
    Provider<File> trackRootProvider;

    /**
     * Runs status lookups, playlist updates and the first download count off the caller's thread;
     * shutdown calls shutdownNow on it.
     */
    private final ExecutorService executorService;
    private Bus bus;
    /**
     * Volatile because notifyActiveDownloadCount writes it from executor threads and caller
     * threads, while getActiveDownloadCount reads it when producing the bus event.
     */
    private volatile int activeDownloads = 0;
    /**
     * Set on every track or container status event; lastChange() fills it lazily if no event has
     * arrived yet.
     */
    private DateTime lastChange;
    /**
     * Updated only by storageLowChanged; getDownloadProcessState checks it before any other
     * condition.
     */
    private boolean storageLow;
    private final TimeProvider timeProvider;

	@Inject
	MelratixApi api;
	@Inject
	AuthenticationManager authenticationManager;
	@Inject
	MyMusicDb myMusicDb;
    @Inject
    UiSettings uiSettings;

    @Inject
    public DefaultDownloadManager(final SharedPreferences sharedPreferences,
                                  @Named("appcontext") final Context context,
                                  final DownloadDb downloadDb,
                                  final ExecutorService executorService,
                                  final Bus bus,
                                  final TimeProvider timeProvider) {

        // One cache per entity type, each capped at 20 ids, so older entries are evicted by size.
        // A status that is not cached falls back to a database query.
        final Map<Entity, Cache<Long, DownloadStatus>> downloadStatusMap = Maps.newHashMapWithExpectedSize(3);
        for (final Entity entity : ImmutableList.of(Entity.Album, Entity.Playlist, Entity.Track)) {
            final Cache<Long, DownloadStatus> cache = CacheBuilder.newBuilder().maximumSize(20).build();
            downloadStatusMap.put(entity, cache);
        }
        // The key set is fixed at Album, Playlist and Track, so a container whose entityType is
        // not one of these gets null from this map.
        downloadStatusCache = ImmutableMap.copyOf(downloadStatusMap);

        this.timeProvider = timeProvider;
        this.executorService = executorService;
        this.sharedPreferences = sharedPreferences;
        this.context = context;
        this.downloadDb = downloadDb;
        this.bus = bus;
    }

    @Override
    public void initialize(final Dependencies dependencies) {
        // Registration enables the @Subscribe handlers and the @Produce count below; events posted
        // before this point are not seen.
        bus.register(this);

        events.register(Connectivity.ONLINE, this);
        events.register(Connectivity.OFFLINE, this);

        // The first count is read from the database on the executor, so the count event is posted
        // from that thread.
        executorService.submit(new Runnable() {
            public void run() {
                notifyActiveDownloadCount();
            }
        });
    }

    @Override
    public void shutdown(final Dependencies dependencies) {
        // shutdownNow interrupts running tasks and drops queued ones, so pending status
        // notifications may never be posted.
        executorService.shutdownNow();
        events.unregister(Connectivity.ONLINE, this);
        events.unregister(Connectivity.OFFLINE, this);
        bus.unregister(this);
    }

    @Override
    public Future<?> notifyStatusAsync(final EntityObject downloadable) {
        final Future<?> ret;

        if (downloadable instanceof Track) {
        	
            ret = notifyStatusAsyncInt((Track) downloadable);
        } else if (downloadable instanceof TracksContainer) {
            ret = notifyStatusAsyncInt((TracksContainer) downloadable);
        } else {
            ret = Futures.immediateFuture(null);
        }

        return ret;
    }

    @Override
    public DownloadStatus getDownloadStatus(final EntityObject downloadable) {
        final DownloadStatus downloadStatus;

        if (downloadable instanceof Track) {
            downloadStatus = getTrackStatus((Track) downloadable);
        } else if (downloadable instanceof Album) {
            try {
                downloadStatus = getContainerStatus((Album) downloadable);
            } catch (Exception e) {
                return DownloadStatus.UNKNOWN;
            }
        } else if (downloadable instanceof TracksContainer) {
            try {
                downloadStatus = getContainerStatus((TracksContainer) downloadable);
            } catch (final DbException e) {
                return DownloadStatus.UNKNOWN;
            }
        } else {
            downloadStatus = DownloadStatus.UNKNOWN;
        }

        return downloadStatus;
    }

    @Override
    public void addToDownloadQueue(final ImmutableList<Track> tracks) {
        final ImmutableList<Track> nonDownloadedTracks = filterDownloadedTracks2(tracks);

        if (!nonDownloadedTracks.isEmpty()) {
            final ImmutableList<Track> tracksWithTokens;

            // Filter out unplayable tracks... if in online mode
            if (connectivity.isOnline()) {
                try {
                    // When tokens cannot be fetched (TokenException), nothing is queued and no
                    // event is posted. A track absent from the returned map counts as unplayable.
                    final Map<Track, TrackToken> tokens = tokenManager.getTokensForTracks(nonDownloadedTracks, true);

                    tracksWithTokens = ImmutableList.copyOf(Iterables.filter(nonDownloadedTracks, new Predicate<Track>() {
                        public boolean apply(final Track input) {
                            final TrackToken token = tokens.get(input);

                            return (token != null) && token.isPlayable();
                        }
                    }));
                } catch (TokenException e) {
                    return;
                }
            } else {
                // Offline there is no token check, so every track that is not yet downloaded is
                // queued.
                tracksWithTokens = nonDownloadedTracks;
            }

            ImmutableList<DownloadStatus> statuses = null;

            try {
				// On a database failure the method returns before any event, so listeners never
				// hear about a partial queue.
				statuses = downloadDb.addDownloads(tracksWithTokens, null);
			}
			catch (DbException e) {
				e.printStackTrace();
				return;
			}
            // Pairs tracks and statuses by index, which relies on addDownloads returning one
            // status per track in the same order.
            for (int i=0;i<tracksWithTokens.size();++i) {
                 bus.post(new TrackStatusChangedEvent(tracksWithTokens.get(i), statuses.get(i), null));
            }

            bus.post(new DownloadQueueEditedEvent());
            notifyActiveDownloadCount();
        }
    }

    @Override
    public <E extends EntityObject> ArrayList<E> getDownloadedEntities(final ImmutableList<E> downloadables) {
        final ArrayList<E> ret = new ArrayList<E>();

        for (final E value : downloadables) {
            final DownloadStatus downloadStatus = getDownloadStatus(value);

            if ((downloadStatus == DownloadStatus.DOWNLOADED) || (downloadStatus == DownloadStatus.CACHED)
                || (downloadStatus == DownloadStatus.PARTIAL_CACHED)
                || (downloadStatus == DownloadStatus.OFFLINE)
                || (downloadStatus == DownloadStatus.PARTIALLY_OFFLINE)) {
                ret.add(value);
            }
        }

        return ret;
    }

    @Override
    public <E extends EntityObject> ArrayList<E> getDownloadedAndTempEntities(final ImmutableList<E> downloadables) {
        final ArrayList<E> ret = new ArrayList<E>();

        for (final E value : downloadables) {
            final DownloadStatus downloadStatus = getDownloadStatus(value);

            if ((downloadStatus == DownloadStatus.DOWNLOADED) || (downloadStatus == DownloadStatus.CACHED)
                || (downloadStatus == DownloadStatus.PARTIAL_CACHED)
                || (downloadStatus == DownloadStatus.OFFLINE)
                || (downloadStatus == DownloadStatus.PARTIALLY_OFFLINE)
                || (downloadStatus == DownloadStatus.TEMP_CACHED)
                || (downloadStatus == DownloadStatus.TEMP_PARTIAL_CACHED)
                || (downloadStatus == DownloadStatus.TEMP_PARTIAL_CACHED2)
                || (downloadStatus == DownloadStatus.TEMP_PARTIAL)
                || (downloadStatus == DownloadStatus.TEMP_OFFLINE)
                || (downloadStatus == DownloadStatus.TEMP_PARTIALLY_OFFLINE)
                || (downloadStatus == DownloadStatus.TEMP_UNKNOWN)
                || (downloadStatus == DownloadStatus.TEMP_DOWNLOADED)
                || (downloadStatus == DownloadStatus.TEMP_DOWNLOADING)
                || (downloadStatus == DownloadStatus.TEMP_ERROR)
                || (downloadStatus == DownloadStatus.TEMP_QUEUED)
                || (downloadStatus == DownloadStatus.TEMP_UNAVAILABLE)
                ) {
                ret.add(value);
            }
        }

        return ret;
    }

    @Override
    public <E extends EntityObject> ArrayList<E> getTempEntities(final ImmutableList<E> downloadables) {
        final ArrayList<E> ret = new ArrayList<E>();

        for (final E value : downloadables) {
            final DownloadStatus downloadStatus = getDownloadStatus(value);

            if (
                       (downloadStatus == DownloadStatus.TEMP_CACHED)
                    || (downloadStatus == DownloadStatus.TEMP_PARTIAL_CACHED)
                    || (downloadStatus == DownloadStatus.TEMP_PARTIAL_CACHED2)
                    || (downloadStatus == DownloadStatus.TEMP_PARTIAL)
                    || (downloadStatus == DownloadStatus.TEMP_OFFLINE)
                    || (downloadStatus == DownloadStatus.TEMP_PARTIALLY_OFFLINE)
                    || (downloadStatus == DownloadStatus.TEMP_UNKNOWN)
                    || (downloadStatus == DownloadStatus.TEMP_DOWNLOADED)
                    || (downloadStatus == DownloadStatus.TEMP_DOWNLOADING)
                    || (downloadStatus == DownloadStatus.TEMP_ERROR)
                    || (downloadStatus == DownloadStatus.TEMP_QUEUED)
                    || (downloadStatus == DownloadStatus.TEMP_UNAVAILABLE)
                    ) {
                ret.add(value);
            }
        }

        return ret;
    }

    @Override
    public <K extends EntityObject> ImmutableMap<K, DownloadStatus> getDownloadStatuses(final ImmutableList<K> downloadables) {
        final Collection<Track> downloadableTracks = Lists.newArrayList();
        final Collection<TracksContainer> downloadableContainers = Lists.newArrayList();

        for (final K downloadable : downloadables) {
            if (downloadable instanceof Track) {
                downloadableTracks.add((Track) downloadable);
            } else if (downloadable instanceof TracksContainer) {
                downloadableContainers.add((TracksContainer) downloadable);
            }
        }

        final Map<Long, DownloadStatus> trackIdDldStatusMap =
            downloadDb.getTrackIdStatusMap(ImmutableList.copyOf(downloadableTracks));

        final Map<Long, DownloadStatus> containerIdDldStatusMap =
            downloadDb.getContainerIdStatusMap(ImmutableList.copyOf(downloadableContainers));

        return Maps.toMap(downloadables, new Function<K, DownloadStatus>() {
            public DownloadStatus apply(final K input) {
                // A track with a database row reuses that row and is only checked against the
                // disk. A track without a row, or an entity of another type, falls back to
                // getDownloadStatus, which costs a separate query each.
                if ((input instanceof Track) && (trackIdDldStatusMap.get(input.getId()) != null)) {
                    return getTrackStatusWithDbStatus((Track) input, trackIdDldStatusMap.get(input.getId()));
                } else if (input instanceof TracksContainer) {
                    // Containers take the bulk result as is; there is no per-container fallback
                    // query.
                    return containerIdDldStatusMap.get(input.getId());
                } else {
                    return getDownloadStatus(input);
                }
            }
        });
    }

    @Override
    public boolean downloadTracks(final TracksContainer container) {
        boolean ret;
        
        try {
            final ImmutableList<Track> tracks = myMusicManager.getTracks(container, true);

            final Vector<Track> thetracks = new Vector<Track>();
            for (int x = 0; x < tracks.size(); ++x) {
                thetracks.add(tracks.get(x));
            }
            //Check if we actually have tracks to download
            if (!thetracks.isEmpty()) {
                final boolean ret2 = downloadTracks2(tracks, container);
                notifyActiveDownloadCount();

                ret = ret2;
            } else {
                ret = false;
            }
        }
        catch (final Exception e) {
        	ret = false;
		}
        finally {
        	// Runs in finally, so the sidebar update happens on success, on an empty container and
        	// on failure alike.
        	SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
        }

        return ret;
    }

    @Override
    public void removeTracksNoStatusChange(final ImmutableList<Track> tracks) {
    	doRemoveTracks(tracks, false);
    }
    @Override
    public void removeTracks(final ImmutableList<Track> tracks) {
    	doRemoveTracks(tracks, true);
    }
    /**
     * Does nothing if the track directory is unavailable or the list is empty. Running downloads
     * for these tracks are aborted first, so the service does not keep writing files that are
     * about to be deleted.
     */
    private void doRemoveTracks(final ImmutableList<Track> tracks, boolean sendStatusChanged) {
        final File tracksDirectory = trackRootProvider.get();

        if ((tracksDirectory != null) && !tracks.isEmpty()) {
            final DownloadService downloadService = DownloadService.getInstance();

            boolean downloadServiceStopped = false;

            if (downloadService != null) {
                downloadServiceStopped = downloadService.abortDownloads(tracks);
            }
            for (final Track track : tracks) {
                try {
                    // The status is reset before the file is deleted, so the hasOfflineTracksFor
                    // check below no longer counts this track.
                    downloadDb.setTrackStatus(track, DownloadStatus.UNKNOWN);
                    // The file name is the track's cache key inside the track root. A file that is
                    // already missing is simply skipped.
                    final File trackFile = new File(tracksDirectory.getAbsolutePath() + File.separator + track.getCacheKey());
                	if (trackFile.exists())
                		trackFile.delete();
                    // The album cover is deleted only when no offline track of that album remains.
                    // A DbException for one track skips the rest of that track's database and file
                    // work, and the loop goes on.
                    if (!downloadDb.hasOfflineTracksFor(track.getAlbum())) {
                            Main.get(CoverDownloader.class).delete(track.getAlbum());
                    }
                } catch (DbException e) {
                }

                // Posted even when the database step failed for this track.
                if (sendStatusChanged) {
                    bus.post(new TrackStatusChangedEvent(track, DownloadStatus.UNKNOWN));
                }
            }
           SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
            
           notifyActiveDownloadCount();

            // The service is restarted only if aborting actually stopped it, so downloads for
            // tracks not removed carry on.
            if (downloadServiceStopped) {
                // (re-)start download process
                context.startService(new Intent(context, DownloadService.class));
            }

        }
    
    }
    @Override
    public void removeTracks(final TracksContainer container) {
        final File tracksDirectory = trackRootProvider.get();

        if (tracksDirectory != null) {
            try {
                downloadDb.unmarkContainerForDownload(container);
                // Both events go out before any track is removed, and only after the unmark
                // succeeded.
                bus.post(new TracksContainerDownloadStatusChangedEvent(container, DownloadStatus.UNKNOWN));
                bus.post(new MyAlbumsUpdatedEvent());
                ImmutableList<Track> tracks = tracksDb.getContainerTracks(container);
                
                ImmutableList<Track> orphanedTracks = ImmutableList.copyOf(Iterables.filter(tracks, new Predicate<Track>() {
                    public boolean apply(final Track input) {
                            return !isTrackMarkedElsewhere(input, container);
                    }
                }));
                
                if (!orphanedTracks.isEmpty()) {
                    removeTracks(orphanedTracks);
                }
            } catch (DbException e) {
            }
        }
    }
    
    @Override
    public void resetActiveDownloads() {
        final File tracksDirectory = trackRootProvider.get();

        if (tracksDirectory != null) {
            final ImmutableMap<Track, DownloadStatus> downloads = getActiveDownloads();

            for (final Map.Entry<Track,DownloadStatus> download : downloads.entrySet()) {
                final Track track = download.getKey();

                if ( TrackCacheUtils.isTrackAvailable(tracksDirectory, track) && (download.getValue() != DownloadStatus.CACHED)) {
                    resetDownloadStatus(track, DownloadStatus.DOWNLOADED);
                }
                else if (download.getValue() != DownloadStatus.DOWNLOADED && download.getValue() != DownloadStatus.CACHED) {
                	resetDownloadStatus(track, DownloadStatus.QUEUED);
                }
                else
                	resetDownloadStatus(track, DownloadStatus.CACHED);
            }
        }
    }

    /**
     * Failures are swallowed so one bad track does not stop the reset loop. The event is posted
     * only after a successful write.
     */
    private void resetDownloadStatus(final Track track, final DownloadStatus downloadStatus) {
        try {
            downloadDb.setTrackStatus(track, downloadStatus);
            bus.post(new TrackStatusChangedEvent(track, downloadStatus));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public ImmutableMap<Track,DownloadStatus> getActiveDownloads() {
        ImmutableMap<Track,DownloadStatus> ret;

        try {
            ret = downloadDb.getActiveDownloads();
        } catch (DbException e) {
            ret = ImmutableMap.of();
        }

        return ret;
    }

    @Override
    public String generateUrlForTrack(final Track track) {
        String ret = null;

        final File tracksDirectory = trackRootProvider.get();

        if (tracksDirectory != null) {
            final boolean result = TrackCacheUtils.isTrackAvailable(tracksDirectory, track);

            if (result) {
                ret = offlineTrackManager.generateUrlForTrack(track);
            }
        }

        return ret;
    }

    @Override
    public String getDownloadedTrackQuality(final Track track) {
        String ret = "n/a";

        try {
            ret = downloadDb.getTrackQuality(track);
        } catch (Exception ignored) {
        }

        return ret;
    }

    @Override
    public void stopDownloads() {
        final DownloadService downloadService = DownloadService.getInstance();

        if (downloadService != null) {
            downloadService.haltDownloading();

            sharedPreferences.edit().putBoolean("DownloadingPaused", true).commit();
        }
    }

    @Override
    public TrackDownload getNextTrack() {
        TrackDownload ret = null;

        try {
            final TrackDownload download = downloadDb.getNextQueuedTrack();

            if (download != null) {
                // Check for availability
                final File tracksDirectory = trackRootProvider.get();

                if (tracksDirectory != null) {
                    final boolean trackAvailable = TrackCacheUtils.isTrackAvailable(tracksDirectory, download.track);

                    // A queued track whose file is already present is marked DOWNLOADED and
                    // skipped. Each recursion step clears one such track, so the depth equals the
                    // run of already-present queued tracks.
                    if (trackAvailable) {
                        setTrackStatus(download, DownloadStatus.DOWNLOADED);
                        ret = getNextTrack(); // recurse while available
                    } else {
                        ret = download;
                    }
                }
            } else {
                final TrackDownload recentlyFailedTrack = downloadDb.getRecentlyFailedTrack(3);

                if (recentlyFailedTrack != null) {
                    ret = recentlyFailedTrack;
                } else {
                    // second try after one hour
                    final TrackDownload olderfailedTrack = downloadDb.getOlderFailedTrack(DateTime.now().minus(OLDER_FAILED_THRESHOLD));

                    if (olderfailedTrack != null) {
                        ret = olderfailedTrack;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return ret;
    }

    @Override
    public void setTrackStatus(final TrackDownload download, final DownloadStatus status) {
        try {
            downloadDb.setTrackStatus(download.track, status);
            this.notifyActiveDownloadCount();

            bus.post(new TrackStatusChangedEvent(download.track, status, download.container));

            if (download.container != null) {
                notifyStatusAsync(download.container);
            }
        } catch (DbException ignored) {
        }
    }

    @Override
    public DownloadProcessState getDownloadProcessState() {
        final DownloadProcessState ret;

        final boolean allowMobileDownloading = sharedPreferences.getBoolean("allow_3g_downloads", false);

        if (storageLow) {
            ret = DownloadProcessState.STORAGE_LOW;
        } else if (!connectivity.isOnline()) {
            ret = DownloadProcessState.DISCONNECTED;
        } else if (!allowMobileDownloading && connectivity.isUsingMobileData()) {
            ret = DownloadProcessState.THREE_G_DISALLOWED;
        } else if (sharedPreferences.getBoolean("DownloadingPaused", false)) {
            ret = DownloadProcessState.USER_PAUSED;
        } else if (!Main.get(Storage.class).isStorageAvailable()) {
            ret = DownloadProcessState.EXTERNAL_STORAGE_UNAVAILABLE;
        } else {
            ret = DownloadProcessState.NORMAL;
        }
        return ret;
    }

    @Override
    public void setDownloadingPaused(final boolean paused) {
        // apply saves to disk asynchronously, but SharedPreferences updates its in-memory value at
        // once, so the state check that follows already sees the new flag.
        sharedPreferences.edit().putBoolean("DownloadingPaused", paused).apply();

        killOrStartDownloadService();
    }

    @Override
    public DateTime lastChange() {
        if (lastChange == null) {
            lastChange = timeProvider.getTime();
        }

        return lastChange;
    }

    @Subscribe
    public void storageLowChanged(final StorageManager.StorageLowEvent event) {
        this.storageLow = event.storageIsLow;

        killOrStartDownloadService();
    }

    @Subscribe
    public void storageAvailabilityChanged(final StorageManager.StorageAvailableEvent ignored) {
        killOrStartDownloadService();
    }

    /**
     * Starts the service only in the NORMAL state; any other state halts a running instance, and
     * if none is running nothing happens.
     */
    private void killOrStartDownloadService() {
        final DownloadProcessState downloadProcessState = getDownloadProcessState();

        if (downloadProcessState == DownloadProcessState.NORMAL) {
            context.startService(new Intent(context, DownloadService.class));
        } else {
            final DownloadService downloadService = DownloadService.getInstance();

            if (downloadService != null) {
                downloadService.haltDownloading();
            }
        }
    }

    @Produce
    public DownloadCountChangedEvent getActiveDownloadCount() {
        return new DownloadCountChangedEvent(activeDownloads);
    }

    @Subscribe
    public void trackStatusChanged(final TrackStatusChangedEvent event) {
        downloadStatusCache.get(Entity.Track).put(event.track.getId(), event.status);

        lastChange = timeProvider.getTime();
    }

    @Subscribe
    public void trackContainerStatusChanged(final TracksContainerDownloadStatusChangedEvent event) {
        downloadStatusCache.get(event.container.getContainerType().entityType).put(event.container.getId(), event.status);

        lastChange = timeProvider.getTime();
    }

    @Subscribe
    public void playlistUpdated(final PlaylistUpdatedEvent event) {
        if (event.mine) {
            executorService.submit(new UpdatePlaylistRunnable(event.playlist,event.tracks,event.oldTracks));
        }
    }

    @Subscribe
    public void myMusicUpdated(final MyMusicUpdatedEvent event) {
        executorService.submit(new DownloadedPlaylistChecker(event.playlists));
    }

    @Subscribe
    public void offlineModeChanged(final OfflineModeChangedEvent offlineModeChangedEvent) {
        if (offlineModeChangedEvent.active) {
            setDownloadingPaused(true);
        }
    }

    @Override
    public void onEvent(final Event event) {
    }

    /**
     * Returns true if any other container holding the track has a status other than UNKNOWN. A
     * database error also returns true, so removal paths keep the track.
     */
    boolean isTrackMarkedElsewhere(final Track track, final TracksContainer container) {
        try {
            final ImmutableList<TracksContainer> containers = tracksDb.getTracksContainers(track);
            final ImmutableList<TracksContainer> otherContainers = Entities.removeAllContainers(containers, ImmutableList.of(container));

            for (final TracksContainer otherContainer : otherContainers) {
                if (getContainerStatus(otherContainer) != DownloadStatus.UNKNOWN) {
                    return true;
                }
            }

            return false;
        } catch (DbException e) {
            return true;
        }

    }

    /**
     * Does nothing for playlists that are not marked for download. Example: old [a,b,c] and new
     * [b,c,d] give deleted [a]; a is removed unless another marked container holds it. Then, for
     * an OFFLINE or TEMP_OFFLINE playlist, b and c are filtered out as already downloaded and d is
     * queued.
     */
    void updateDownloadedPlaylist(final Playlist playlist,
                                  final ImmutableList<Track> newTracks,
                                  final ImmutableList<Track> oldTracks) throws DbException {
        if (getContainerStatus(playlist) == DownloadStatus.UNKNOWN) {
            return;
        }

        // Computed as old minus new, so reordered tracks are not treated as deleted.
        final ImmutableList<Track> deletedTracks = Entities.removeAllEntities(oldTracks, newTracks);

        final ImmutableList<Track> orphanedTracks =
            ImmutableList.copyOf(Iterables.filter(deletedTracks, new Predicate<Track>() {
                public boolean apply(final Track input) {
                    return !isTrackMarkedElsewhere(input, playlist);
                }
            }));

        // Remove deleted tracks
        removeTracks(orphanedTracks);

        // Download new tracks
        if ((getContainerStatus(playlist) == DownloadStatus.OFFLINE)
            || (getContainerStatus(playlist) == DownloadStatus.TEMP_OFFLINE)) {
            downloadTracks(newTracks, playlist);
        }
    }

    /**
     * Filled once in the constructor and never replaced; only the cache contents change.
     */
    private final ImmutableMap<Entity, Cache<Long, DownloadStatus>> downloadStatusCache;

    /**
     * On a cache hit the event is posted synchronously on the caller's thread. On a miss, the
     * database lookup and the post both happen on an executor thread.
     */
    private Future<?> notifyStatusAsyncInt(final Track track) {
    	
        final Future<?> ret;

        final DownloadStatus status = downloadStatusCache.get(Entity.Track).getIfPresent(track.getId());
        
        if (status != null) {
            bus.post(new TrackStatusChangedEvent(track, status));
            ret = Futures.immediateFuture(null);
        } else {
            ret = executorService.submit(new Runnable() {
                public void run() {
                    final DownloadStatus trackStatus = getTrackStatus(track);
                    bus.post(new TrackStatusChangedEvent(track, trackStatus));
                }
            });
        }

        return ret;
    }

    /**
     * A cached container status produces no event at all, only a completed future. A database
     * error on a miss also posts nothing.
     */
    private Future<?> notifyStatusAsyncInt(final TracksContainer container) {
        final Future<?> ret;
        final DownloadStatus status = downloadStatusCache.get(container.getContainerType().entityType).getIfPresent(container.getId());

        if (status != null) {
            // No need to notify of anything, the container will do it in due time
            ret = Futures.immediateFuture(null);
        } else {
            ret = executorService.submit(new Runnable() {
                public void run() {
                    try {
                        final DownloadStatus containerStatus = getContainerStatus(container);
                        bus.post(new TracksContainerDownloadStatusChangedEvent(container, containerStatus));
                    } catch (final DbException e) {
                    }
                }
            });
        }

        return ret;
    }

    /**
     * Reads the status straight from the database and does not consult the cache.
     */
    private DownloadStatus getContainerStatus(final TracksContainer container) throws DbException {
        DownloadStatus status = DownloadStatus.UNKNOWN;
        return downloadDb.getContainerStatus(container);
    }

    /**
     * Falls back to UNKNOWN when the database read fails.
     */
    private DownloadStatus getTrackStatus(final Track track) {
        DownloadStatus ret = DownloadStatus.UNKNOWN;

        try {
            final DownloadStatus downloadStatus = downloadDb.getTrackStatus(track);
            ret = getTrackStatusWithDbStatus(track, downloadStatus);
        } catch (DbException ignored) {
        }

        return ret;
    }

    /**
     * Only a DOWNLOADED row is checked against the disk; every other status passes through
     * unchanged. A missing file re-queues the track and starts the service, so even a plain status
     * query can write to the database.
     */
    private DownloadStatus getTrackStatusWithDbStatus(final Track track, final DownloadStatus trackStatus) {
        DownloadStatus ret = trackStatus;
        if (trackStatus == DownloadStatus.DOWNLOADED) {
            final File tracksDirectory = trackRootProvider.get();

            if (tracksDirectory == null) {
                ret = DownloadStatus.UNAVAILABLE;
            } else if (TrackCacheUtils.isTrackAvailable(tracksDirectory, track)) {
                ret = DownloadStatus.DOWNLOADED;
            } else {
                // Marked as downloaded but the file is missing: queue it again
                try {
                    downloadDb.setTrackStatus(track, DownloadStatus.QUEUED);
                    ret = DownloadStatus.QUEUED;

                    context.startService(new Intent(context, DownloadService.class));
                } catch (DbException e) {
                    ret = DownloadStatus.UNKNOWN;
                }
            }
        }

        return ret;
    }

    /**
     * Carries the playlist snapshot from the event to the executor; a DbException ends the update
     * quietly.
     */
    private final class UpdatePlaylistRunnable implements Runnable {
        private final Playlist playlist;
        private final ImmutableList<Track> newTracks;
        private final ImmutableList<Track> oldTracks;

        private UpdatePlaylistRunnable(final Playlist playlist,
                                       final ImmutableList<Track> newTracks,
                                       final ImmutableList<Track> oldTracks) {
            this.playlist = playlist;
            this.newTracks = newTracks;
            this.oldTracks = oldTracks;
        }

        public void run() {
            try {
                updateDownloadedPlaylist(playlist, newTracks, oldTracks);
            } catch (DbException e) {
                return;
            }
        }
    }

    /**
     * Keeps every track whose status is not DOWNLOADED, so CACHED tracks are queued as well. Each
     * track costs a status query and possibly a file check.
     */
    private ImmutableList<Track> filterDownloadedTracks2(final ImmutableList<Track> tracks) {
        return ImmutableList.copyOf(Iterables.filter(tracks, notDownloadedPredicate2));
    }


    /**
     * Handles the playlists from a MyMusicUpdatedEvent. A database error on one playlist skips
     * only that playlist.
     */
    final private class DownloadedPlaylistChecker implements Runnable {
        private final ImmutableCollection<Playlist> playlists;

        private DownloadedPlaylistChecker(final ImmutableCollection<Playlist> playlists) {
            this.playlists = playlists;
        }

        public void run() {
            for (final Playlist playlist : playlists) {
                try {
                    if (getContainerStatus(playlist) != DownloadStatus.UNKNOWN) {
                        bus.post(new SyncPlaylistEvent(playlist));
                    }
                } catch (DbException e) {
                    // skip this playlist and go on with the next one
                }
            }
        }
    }

    final private Predicate<TrackToken> unplayablePredicate = new Predicate<TrackToken>() {
        @Override
        public boolean apply(TrackToken input) {
            return (input == null) || !input.isPlayable();
        }
    };

    /**
     * Counts both DOWNLOADED and CACHED, and may evaluate getTrackStatus twice, each time with a
     * query and possibly a file check.
     */
    final private Predicate<Track> downloadedPredicate = new Predicate<Track>() {
        @Override
        public boolean apply(final Track input) {
            return (getTrackStatus(input) == DownloadStatus.DOWNLOADED) || (getTrackStatus(input) == DownloadStatus.CACHED);
        }
    };

    /**
     * Counts only DOWNLOADED; this is the test that filterDownloadedTracks2 negates.
     */
    final private Predicate<Track> downloadedPredicate2 = new Predicate<Track>() {
        @Override
        public boolean apply(final Track input) {
            return (getTrackStatus(input) == DownloadStatus.DOWNLOADED);
        }
    };

    @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
	final private Predicate<Track> cachedPredicate = new Predicate<Track>() {
        @Override
        public boolean apply(final Track input) {
            return (getTrackStatus(input) == DownloadStatus.CACHED);
        }
    };

    final private Predicate<Track> notDownloadedPredicate = Predicates.not(downloadedPredicate);
    /**
     * Used by filterDownloadedTracks2, which every queueing path calls.
     */
    final private Predicate<Track> notDownloadedPredicate2 = Predicates.not(downloadedPredicate2);
    
    @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
	final private Predicate<Track> notCachedPredicate = Predicates.not(cachedPredicate);

    /**
     * Differs from downloadTracks2 only when nothing is left to queue: then the container itself
     * is recorded as DOWNLOADED and false is returned.
     */
    boolean downloadTracks(final ImmutableList<Track> tracks, final TracksContainer container) {
        try {
            final ImmutableList<Track> nonDownloadedTracks = filterDownloadedTracks2(tracks);

            if (nonDownloadedTracks.isEmpty()) {
            	downloadDb.createOrUpdateContainer(container, DownloadStatus.DOWNLOADED);

                return false;
            } else {
                final ImmutableList<Track> tracksWithTokens;

                // Filter out unplayable tracks... if in online mode
                if (connectivity.isOnline()) {
                    try {
                        final Map<Track, TrackToken> tokens = tokenManager.getTokensForTracks(nonDownloadedTracks, true);

                        tracksWithTokens = ImmutableList.copyOf(Iterables.filter(nonDownloadedTracks, new Predicate<Track>() {
                            public boolean apply(final Track input) {
                                final TrackToken token = tokens.get(input);

                                return (token != null) && token.isPlayable();
                            }
                        }));
                    } catch (TokenException e) {
                        // A token failure aborts the whole batch, and the container record stays
                        // untouched.
                        return false;
                    }
                } else {
                    tracksWithTokens = nonDownloadedTracks;
                }

                final ImmutableList<DownloadStatus> statuses;

                // Passing the container links the queued tracks to it. If the token check removed
                // every track, an empty batch is written, true is still returned, and the service
                // is still started.
                statuses = downloadDb.addDownloads(tracksWithTokens, container);
                for (int i=0;i<tracksWithTokens.size();++i) {
                     bus.post(new TrackStatusChangedEvent(tracksWithTokens.get(i), statuses.get(i), container));
                }
                notifyActiveDownloadCount();

                // The service starts only after the database write, so its next getNextTrack call
                // finds the new queue entries.
                context.startService(new Intent(context, DownloadService.class));

                return true;
            }
        } catch (DbException ignored) {
            return false;
        }
    }

    @Override
    public boolean downloadTracks2(final ImmutableList<Track> tracks, final TracksContainer container) {
        try {
            final ImmutableList<Track> nonDownloadedTracks = filterDownloadedTracks2(tracks);

            if (nonDownloadedTracks.isEmpty()) {
                return false;
            } else {
                final ImmutableList<Track> tracksWithTokens;

                // Filter out unplayable tracks... if in online mode
                if (connectivity.isOnline()) {
                    try {
                        final Map<Track, TrackToken> tokens = tokenManager.getTokensForTracks(nonDownloadedTracks, true);

                        tracksWithTokens = ImmutableList.copyOf(Iterables.filter(nonDownloadedTracks, new Predicate<Track>() {
                            public boolean apply(final Track input) {
                                final TrackToken token = tokens.get(input);

                                return (token != null) && token.isPlayable();
                            }
                        }));
                    } catch (TokenException e) {
                        return false;
                    }
                } else {
                    tracksWithTokens = nonDownloadedTracks;
                }

                final ImmutableList<DownloadStatus> statuses;

                statuses = downloadDb.addDownloads(tracksWithTokens, container);
                for (int i=0;i<tracksWithTokens.size();++i) {
                     bus.post(new TrackStatusChangedEvent(tracksWithTokens.get(i), statuses.get(i), container));
                }
                notifyActiveDownloadCount();

                context.startService(new Intent(context, DownloadService.class));

                return true;
            }
        } catch (DbException ignored) {
            return false;
        }
    }

    /**
     * Refreshes the count from the database and posts it on the calling thread. On a database
     * error the previous count stays and nothing is posted.
     */
    private void notifyActiveDownloadCount() {
        try {
            activeDownloads = downloadDb.getActiveDownloadCount();
            bus.post(getActiveDownloadCount());
        } catch (DbException ignored) {
        }
    }
}

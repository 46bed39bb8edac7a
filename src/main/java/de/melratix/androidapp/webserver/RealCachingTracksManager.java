/*
 * Records play counts and last-played times for tracks and trims the track cache directory. A play
 * event from the bus starts a new thread that stores the usage. That thread then queues a cleanup
 * on the executor, which deletes cached files in the order the usage database returns them until
 * free space and total cache size are both within limits. It also builds URLs that route a stream
 * through the local caching server once setConnection has supplied host and port, and clears
 * cached or downloaded tracks on request. initialize registers with the bus so play events arrive,
 * and shutdown unregisters.
 */
package de.melratix.androidapp.webserver;

import android.os.Looper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.TrackUsageDb;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.storage.StorageManager;

import dependencies.Dependencies;

import domain.models.Track;
import domain.models.TrackUsage;
import domain.util.TimeProvider;

import events.Bus;

import files.FileSystem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class RealCachingTracksManager implements CachingTracksManager, Dependencies.Component {

    /**
     * The max number of bytes for the cached streams directory.
     */
    private static final int MAX_CACHED_STREAMS_BYTES = 1024 * 1024 * 1024;

    /**
     * The min number of free bytes on the device in order to start a new cached stream.
     */
    private static final int MIN_FREE_BYTES = 10 * 1024 * 1024;

    private final StorageManager melratixStorageManager;

    private final FileSystem fileSystem;

    private final TrackUsageDb trackUsageDb;

    private final DownloadDb downloadDb;

    private final TimeProvider timeProvider;

    private final ExecutorService executorService;

    /**
     * Stays null until setConnection is called. While it is null, generateCachingUrlForTrack
     * returns the plain track URL.
     */
    private InetAddress host;

    private int port;

    /**
     * Set by field injection rather than the constructor, and used only by the two clear methods.
     */
    @Inject
    DownloadManager downloadManager;

    public RealCachingTracksManager(StorageManager melratixStorageManager,
            FileSystem fileSystem,
            TrackUsageDb trackUsageDb,
            DownloadDb downloadDb,
            TimeProvider timeProvider,
            ExecutorService executorService) {
        super();
        this.melratixStorageManager = melratixStorageManager;
        this.fileSystem = fileSystem;
        this.trackUsageDb = trackUsageDb;
        this.downloadDb = downloadDb;
        this.timeProvider = timeProvider;
        this.executorService = executorService;
    }

    @Override
    public void initialize(Dependencies dependencies) {
        dependencies.get(Bus.class).register(this);
    }

    @Override
    public void shutdown(Dependencies dependencies) {
        dependencies.get(Bus.class).unregister(this);
    }

    @Subscribe
    public void trackStartedPlaying(final TrackPlayStartedEvent event) {
        // Each event gets a fresh thread, so Looper.prepare, which may run only once per thread,
        // always meets a thread without a looper.
        Thread temp = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // The usage is stored before the cleanup is submitted, so the cleanup reads the
                // updated count and time.
                RealCachingTracksManager.this.markTrackPlayed(event.track);
                RealCachingTracksManager.this.removeNotUsedTracksAsync();
            }
        };
        temp.start();
    }

    private void markTrackPlayed(Track track) {
        TrackUsage trackUsage = this.trackUsageDb.getTrackUsage(track);
        if (null == trackUsage) {
            // A first play creates a new record, which incrementUsage then counts.
            trackUsage = new TrackUsage(track.getId());
        }
        trackUsage.incrementUsage();
        trackUsage.setLastPlayed(timeProvider.getTime().getMillis());
        this.trackUsageDb.storeTrackUsage(trackUsage);
    }

    @Override
    public String generateCachingUrlForTrack(String trackUrl, Track track, String quality) {
        String result = trackUrl;

        if (this.host != null) {
            try {
                result = String.format("http://%s:%d/localCaching/?originalUrl=%s&trackId=%d&quality=%s",
                        this.host.getHostAddress(),
                        this.port,
                        URLEncoder.encode(trackUrl, "UTF-8"),
                        track.getId(),
                        quality);
            } catch (UnsupportedEncodingException e) {}
        }

        return result;
    }

    @Override
    public Future removeNotUsedTracksAsync() {
        return this.executorService.submit(new Runnable() {
            @Override
            public void run() {
                // delete not used tracks until there is enough free space and the cached streams fit the limit
                File trackCache = RealCachingTracksManager.this.melratixStorageManager.getTrackCache();
                final String cacheDirPath = trackCache.getAbsolutePath();

                ImmutableList<Long> cachedTracksIds = RealCachingTracksManager.this.getCachedTracksIds();
                // Files are deleted in the order of this list, so the usage database decides which
                // tracks go first.
                ImmutableList<TrackUsage> trackUsages = RealCachingTracksManager.this.trackUsageDb.getTrackUsages(cachedTracksIds);

                UnmodifiableIterator<TrackUsage> iterator = trackUsages.iterator();

                // Both limits are checked again before each deletion, and getCachedStreamsSize
                // re-queries the database and sums file lengths each time. Deletion stops as soon
                // as there is 10 MiB free and the cache is at most 1 GiB, or when the candidates
                // run out.
                while (iterator.hasNext() &&
                        (!RealCachingTracksManager.this.fileSystem.hasSpaceFor(cacheDirPath, MIN_FREE_BYTES) ||
                                RealCachingTracksManager.this.getCachedStreamsSize() > MAX_CACHED_STREAMS_BYTES)) {
                    TrackUsage trackUsage = iterator.next();

                    File trackFile = new File(trackCache.getAbsolutePath() + File.separator + trackUsage.getCacheKey());
                    // A missing file is skipped, but it still uses up one candidate from the
                    // iterator.
                    if (trackFile.exists()) {
                        RealCachingTracksManager.this.fileSystem.delete(trackFile.getAbsolutePath());
                    }
                }
            }

        });
    }

    @Override
    public boolean canStartCaching() {
        // A null cache directory gives false without asking about free space.
        return this.melratixStorageManager.getTrackCache() != null && this.fileSystem.hasSpaceFor(this.melratixStorageManager.getTrackCache().getAbsolutePath(), MIN_FREE_BYTES);
    }


    ImmutableList<Long> getCachedTracksIds() {
        // Any exception from the database is printed and swallowed, so the ids gathered before the
        // failure, possibly none, are returned.
        Vector<Long> result = new Vector<Long>();
        try {
            for (Track track : this.downloadDb.getCachedTracks()) {
                result.add(track.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ImmutableList.copyOf(result);
    }

    ImmutableList<Long> getDownloadTracksIds() {
        Vector<Long> result = new Vector<Long>();
        try {
            for (Track track : this.downloadDb.getDownloadedTracks()) {
                result.add(track.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ImmutableList.copyOf(result);
    }


    @Override
    public long getCachedStreamsSize() {
        long result = 0;
        ImmutableList<File> cachedStreams = this.getCachedTracksFiles();
        for (File cachedStream : cachedStreams) {
            // File.length returns 0 for a file that does not exist, so missing streams add nothing
            // to the total.
            result += cachedStream.length();
        }
        return result;
    }

    @Override
    public long getDownloadedStreamsSize() {
        long result = 0;
        ImmutableList<File> downloadedStreams = this.getDownloadTracksFiles();
        for (File downloadedStream : downloadedStreams) {
            result += downloadedStream.length();
        }
        return result;
    }

    private ImmutableList<File> getCachedTracksFiles() {
        ImmutableList.Builder<File> result = new ImmutableList.Builder<File>();

        List<Long> cachedTracksIds = this.getCachedTracksIds();

        File trackCache = this.melratixStorageManager.getTrackCache();
        for (long track_id : cachedTracksIds) {
            // Paths are built as track_<id> directly under the track cache directory.
            result.add(new File(trackCache.getAbsolutePath() + File.separator + "track_" + track_id));
        }

        return result.build();
    }

    private ImmutableList<File> getDownloadTracksFiles() {
        ImmutableList.Builder<File> result = new ImmutableList.Builder<File>();

        List<Long> downloadTracksIds = this.getDownloadTracksIds();

        File trackDownload = this.melratixStorageManager.getTrackCache();
        for (long track_id : downloadTracksIds) {
            result.add(new File(trackDownload.getAbsolutePath() + File.separator + "track_" + track_id));
        }

        return result.build();
    }

    @Override
    public void clearDownloadStreams() {
        try {
            // If getDownloadedTracks throws DbException, neither the tracks nor their files are
            // removed, and the error is swallowed silently.
            this.downloadManager.removeTracks(this.downloadDb.getDownloadedTracks());

            for (File downloadedStream : this.getDownloadTracksFiles()) {
                this.fileSystem.delete(downloadedStream.getAbsolutePath());
            }

        } catch (DbException e) {

        }

    }

    @Override
    public void clearCachedStreams() {
        try {
            // Tracks are removed through the download manager first, then their files are deleted;
            // a DbException skips both steps without any report.
            this.downloadManager.removeTracks(this.downloadDb.getCachedTracks());

            for (File cachedStream : this.getCachedTracksFiles()) {
                this.fileSystem.delete(cachedStream.getAbsolutePath());
            }
        } catch (DbException e) {

        }
    }

    @Override
    public void setConnection(InetAddress host, int port) {
        // There is no validation here, so passing a null host makes generateCachingUrlForTrack
        // return plain track URLs again.
        this.host = host;
        this.port = port;
    }
}

/*
 * Runs queued track downloads one at a time on a single low-priority background thread, and keeps
 * an ongoing status notification (id 1001) in step with them. A start command either pauses, which
 * posts a paused notification and flags the download manager, or resumes and calls executeNext.
 * executeNext submits a DownloadRunnable unless a run is already in flight. That runnable keeps
 * asking the DownloadManager for the next track and downloading it while the process state is
 * NORMAL, storage has space and no halt was requested, then stops the service with the newest
 * startId. A one-permit semaphore wraps each single-track pass so abortDownloads can wait for the
 * in-flight track to end, and bus events keep the static current track, the download count and the
 * notification up to date.
 */
package de.melratix.androidapp.downloadservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.DownloadCountChangedEvent;
import de.melratix.androidapp.downloadservice.events.DownloadProgressEvent;
import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.domain.TrackDownload;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.MelratixService2;
import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.DownloadQueueFragment;
import de.melratix.androidapp.webserver.CachingTracksManager;

import domain.exceptions.ApiException;
import domain.models.Track;

import downloads.covers.CoverDownloader;

import events.Bus;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import online.Connectivity;

import settings.UiSettings;

public class DownloadService extends MelratixService2 {

	@Inject SharedPreferences preferences;
	@Inject TokenManager tokenManager;
    @Inject DownloadManager downloadManager;
    @Inject StorageManager melratixStorageManager;
    @Inject MelratixApi api;
    @Inject MyMusicDb myMusicDb;
    @Inject DownloadDb downloadDb;
    @Inject MyMusicManager myMusicManager;
    @Inject Connectivity connectivity;
    @Inject UiSettings uiSettings;
    @Inject AuthenticationManager authenticationManager;
    @Inject CoverDownloader coverDownloader;
    @Inject CachingTracksManager cachingTracksManager;
    /**
     * Set in onStartCommand whenever a start reaches executeNext; it stays null before that, so
     * getInstance can return null.
     */
    private static DownloadService instance= null;
    @Inject @Named("TrackDownloadDir") Provider<File> trackRootProvider;
    @Inject Provider<Codec> codecProvider;
    @Inject SharedPreferences sharedPreferences;
    @Inject Bus bus;
    @Inject NotificationManager manager;
    @Inject NotificationListener notificationListener;
    NotificationCompat.Builder builder;
    @Inject NotificationListener lm;
    @Inject NotificationManager notificationManager;
    /**
     * Static so onStartCommand can show the current track's artist and title; both
     * downloadSingleTrack and progress events write it.
     */
    public static Track downloadingTrack;
    public String TAG = "DownloadService";
    private final AtomicReference<NotificationCompat.Builder> builderReference = new AtomicReference<>(null);
    /**
     * Track of the latest downloadSingleTrack pass; it is not cleared afterwards, so
     * abortDownloads also matches against a track that has already finished.
     */
    private volatile Track currentlyDownloadingTrack = null;
    /**
     * Single permit, held for the whole of each downloadSingleTrack pass and briefly taken by
     * abortDownloads to block until that pass ends.
     */
    private final Semaphore executionLatch = new Semaphore(1);
    /**
     * Future of the current run, or null when none is submitted; executeNext uses null to decide
     * whether to start a new run. It is volatile because the download thread clears it while the
     * main thread reads it.
     */
    private volatile Future<?> executingDownload;
    /**
     * Runnable of the current run; a run keeps looping only while it is still this value, so
     * replacing it makes an older run exit before its next track.
     */
    private volatile DownloadRunnable executingRunnable;
    /**
     * Set by haltDownloading to end the loop between tracks; it is cleared before each new run is
     * submitted and on service creation.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Latest count from DownloadCountChangedEvent, shown as the notification number.
     */
    private int activeDownloadCount = 0;
    int DaProg;
    final int DaID;

    {
        DaProg = 0;
        DaID = 1;
    }

    /**
     * Single-thread executor: at most one DownloadRunnable executes at a time, and later
     * submissions queue behind it.
     */
    final ExecutorService executor;

    public DownloadService() {
        // The download thread runs at minimum priority so it yields to the app's other threads.
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("DownloadThread")
                .setPriority(Thread.MIN_PRIORITY)
                .build();

        executor = Executors.newSingleThreadExecutor(threadFactory);
    }

    /**
     * With no logged-in user, this start is stopped and the intent is ignored. A null intent does
     * nothing: no run is started and no stop is requested. PauseAction only swaps the notification
     * and sets the manager's paused flag. Any other action posts the downloading notification,
     * clears the flag and calls executeNext. START_NOT_STICKY means the system does not recreate
     * the service after killing it unless starts are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        if(!this.authenticationManager.isLoggedIn()) {
            this.stopSelf(startId);
        } else {
            try {
                if (intent != null) {
                    if(intent.getAction().equals("PauseAction")) {
                        this.builder = new NotificationCompat.Builder(getBaseContext());
                        this.builder.setContentTitle("Downloads Paused");
                        this.builder.setTicker(getString(R.string.pausing_download));
                        // Lollipop and later use the noti_24 drawable as both small and large
                        // icon; older versions use the app icon drawable.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.noti_24);
                            this.builder.setLargeIcon(LargeNotificationIcon);
                            this.builder.setSmallIcon(R.drawable.noti_24);
                        } else {
                            Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_melratix);
                            this.builder.setLargeIcon(LargeNotificationIcon);
                            this.builder.setSmallIcon(R.drawable.icon_melratix);
                        }
                        this.builder.setOnlyAlertOnce(true);
                        this.builder.setOngoing(true);
                        Intent notificationIntent = new Intent(this, SidebarActivity.class);
                        notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Tapping the notification opens SidebarActivity and asks it, through the
                        // fragment extra, to show the download queue; CLEAR_TOP with SINGLE_TOP
                        // reuses an existing instance instead of stacking a new one.
                        PendingIntent pending = PendingIntent.getActivity(this,1001,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                        this.builder.setContentIntent(pending);
                        // The resume button sends StartAction back to this service, so it takes
                        // the non-pause branch below.
                        Intent resumeIntent = new Intent(this,DownloadService.class).setAction("StartAction");
                        PendingIntent pInt = PendingIntent.getService(this, 1001, resumeIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        this.builder.addAction(R.drawable.download_play,
                                getString(R.string.resume_downloading),
                                pInt);
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Every download notification here uses id 1001, so this replaces the
                        // downloading notification instead of adding a second one.
                        mNotificationManager.notify(1001, this.builder.build());
                        // Nothing here cancels a running download; only the download manager's
                        // paused flag changes.
                        this.downloadManager.setDownloadingPaused(true);
                    } else {
                        this.builder = new NotificationCompat.Builder(getBaseContext());
                        this.builder.setContentTitle(getString(R.string.downloading_track));
                        this.builder.setTicker(getString(R.string.starting_download));
                        this.builder.setSmallIcon(R.drawable.icon_melratix);
                        this.builder.setOnlyAlertOnce(true);
                        this.builder.setOngoing(true);
                        // The current track is known only after a run has picked one, so the first
                        // start shows no track text.
                        if(downloadingTrack != null) {
                            this.builder.setProgress(0, 0, true);
                            this.builder.setContentText(downloadingTrack.getArtist().getName()+" - "+downloadingTrack.getTitle());
                        }
                        Intent notificationIntent = new Intent(this, SidebarActivity.class);
                        notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pending = PendingIntent.getActivity(this,1001,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                        this.builder.setContentIntent(pending);
                        Intent pauseIntent = new Intent(this,DownloadService.class).setAction("PauseAction");
                        PendingIntent pInt = PendingIntent.getService(this, 1001, pauseIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        this.builder.addAction(R.drawable.notification_pause,
                                getString(R.string.pause_downloading),
                                pInt).build();
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.notify(1001, this.builder.build());
                        // The paused flag is cleared before executeNext reads the process state.
                        this.downloadManager.setDownloadingPaused(false);
                        instance = this;
                        executeNext(startId);
                    }
                }
            } catch(Exception e) {
                // Reached when anything above throws, for example when the intent carries no
                // action; downloading is still attempted.
                instance = this;
                executeNext(startId);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * While a download run is still executing, it only hands this startId to that run. It stops with this startId instead of
     * submitting when the process state is not NORMAL or mobile data is disallowed.
     */
    private void executeNext(final int startId) {
        // With no run in flight, the state and mobile-data gates run first, then a new runnable is
        // submitted that carries this startId.
        if (executingDownload == null) {
            DownloadProcessState downloadProcessState = downloadManager.getDownloadProcessState();
            if (downloadProcessState != DownloadProcessState.NORMAL) {
                DownloadService.this.stopSelf(startId);
                return;
            }

            if (isOnMobileDataButUserDisallowedMobileDataUse()) {
                DownloadService.this.stopSelf(startId);
                return;
            }
            // Clears an earlier halt; otherwise the new run's loop would exit before its first
            // track.
            stopping.set(false);
            // The runnable is stored before submission so the loop's identity check holds from its
            // first iteration.
            executingRunnable = new DownloadRunnable(startId);
            executingDownload = executor.submit(executingRunnable);
        } else {
            // stopSelf(startId) only stops the service when the id is the newest start, so the
            // running loop must finish with the latest id or the service would stay started after
            // the run ends.
            executingRunnable.startId = startId;
        }
    }

    /**
     * True only when the allow_3g_downloads preference is off, which is its default, and the
     * connection is mobile data. For example, preference false plus mobile data gives true, and
     * executeNext then stops instead of downloading.
     */
    private boolean isOnMobileDataButUserDisallowedMobileDataUse() {
        boolean allowMobileDownloading= preferences.getBoolean("allow_3g_downloads",false);
        if(!allowMobileDownloading && connectivity.isUsingMobileData()) {
            return true;
        }
        return false;
    }

    private final class DownloadRunnable implements Runnable {
        /**
         * Volatile because executeNext writes it on the main thread while the finally block reads
         * it on the download thread.
         */
        private volatile int startId;

        private DownloadRunnable(int startId) {
            this.startId = startId;
        }

        @Override
        public void run() {
            try {
                downloadManager.resetActiveDownloads();

                TrackDownload trackDownload= downloadManager.getNextTrack();

                // Checked before every track: the state is NORMAL, a track is queued, this
                // runnable is still current and no halt was requested. A null return from
                // downloadSingleTrack ends the loop; it can come from an empty queue, a missing
                // codec or directory, a state change or a swallowed error.
                while(
                        downloadManager.getDownloadProcessState()==DownloadProcessState.NORMAL &&
                        trackDownload!=null &&
                        executingRunnable == this &&
                        !stopping.get()
                     ) {
                    try {
                        // Without free space the loop ends and the track keeps its status.
                        if(melratixStorageManager.isSpaceAvailable()) {
                            trackDownload= downloadSingleTrack(trackDownload);
                        } else {
                            break;
                        }
                    } catch(DbException dbEx) {
                        // Retry the same track on the next iteration.
                    }
                }

            } catch(Exception e) {

            } finally {
                // Only the current run clears the future; a run that haltDownloading and a later
                // executeNext replaced must not erase its successor's future.
                if (executingRunnable == this) {
                    executingDownload = null;
                }
                // Uses the latest startId handed over by executeNext; stopSelf has no effect if a
                // newer start arrived in the meantime.
                DownloadService.this.stopSelf(this.startId);
            }
        }

        /**
         * Downloads one track and returns the next queued one, or null to end the loop.
         * executionLatch is held throughout, and every path, early returns included, releases it
         * in the finally block. Any exception is swallowed and yields null.
         */
        private TrackDownload downloadSingleTrack(TrackDownload trackDownload) throws DbException {
            TrackDownload newTd = null;

            // Uninterruptible, so the interrupt from haltDownloading's cancel cannot throw here;
            // the permit is taken before any track state changes.
            executionLatch.acquireUninterruptibly();
            try {
                currentlyDownloadingTrack = trackDownload.track;
                DownloadService.downloadingTrack = currentlyDownloadingTrack;
                Track trackToDownload = DownloadService.downloadingTrack;

                // Quality is "high" when the high_track_download preference is on and "low"
                // otherwise. If the queued track's quality differs, for example a track queued as
                // low while the preference is on, the track is fetched again by id from the API
                // and the first result is used.
                boolean higherQualitySetting= sharedPreferences.getBoolean("high_track_download",false);
                String qualitySetting= "low";
                if (higherQualitySetting) {
                    qualitySetting="high";
                }
                if(!trackToDownload.getQuality().equals(qualitySetting)) {
                    Vector<Long> trackIds= new Vector<Long>();
                    trackIds.add(trackToDownload.getId());
                    trackToDownload= api.getTracksByIdToBeDownloaded(ImmutableList.copyOf(trackIds)).get(0);
                }

                Codec codec = codecProvider.get();
                // Without a codec or a download directory, the track goes back to QUEUED and the
                // run ends, leaving it for a later run.
                if(codec==null) {
                    downloadManager.setTrackStatus(trackDownload, DownloadStatus.QUEUED);
                    return null;
                }

                File trackRootDir = trackRootProvider.get();
                if(trackRootDir==null) {
                    downloadManager.setTrackStatus(
                            trackDownload,
                            DownloadStatus.QUEUED
                    );
                    return null;
                }

                // A state change since the loop check ends the run here, before the status becomes
                // DOWNLOADING, so the track keeps its current status.
                if(!downloadManager.getDownloadProcessState().equals(DownloadProcessState.NORMAL)) {
                    return null;
                }

                downloadManager.setTrackStatus(
                        trackDownload,
                        DownloadStatus.DOWNLOADING
                );

                TrackDownloader trackDownloader = new TrackDownloader(
                        trackRootDir,
                        trackToDownload,
                        tokenManager,
                        bus,
                        codec,
                        myMusicManager,
                        downloadDb,
                        connectivity,
                        uiSettings,
                        api,
                        authenticationManager,
                        myMusicDb,
                        cachingTracksManager
                );

                TrackDownloader.DownloadResult dnResult = trackDownloader.download();

                // The album cover is fetched whatever the track result was.
                coverDownloader.download(trackDownload.track.getAlbum());

                // The result's dbStatus is stored even on failure, so the queue shows the outcome.
                downloadManager.setTrackStatus(
                        trackDownload,
                        dnResult.dbStatus
                );

                // Only a successful download is reported to the API and triggers the library and
                // album refresh.
                if(dnResult==TrackDownloader.DownloadResult.SUCCESS) {
                	try {
                	    api.trackDownload(trackDownload.track, trackDownload.container);
                	} catch(ApiException apiEx) {
                		// Track download statistics couldn't be sent; so be it.
                	}
                    SidebarActivity.UpdateDatabase(bus, DownloadService.this.myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
                    SidebarActivity.UpdateTrackAlbum(bus, DownloadService.this.myMusicManager, downloadDb, trackDownload.track, api);
                }

                // Fetch next track
                newTd= downloadManager.getNextTrack();
            } catch(Exception e) {
            } finally {
                // Released on every exit so that abortDownloads, blocked on this permit, can
                // return once the pass ends.
                executionLatch.release();
            }

            return newTd;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        stopping.set(false);
        bus.register(this);
        bus.register(notificationListener);
    }

    /**
     * Unregisters from the bus and shuts down the executor; shutdown lets a task that is already
     * running finish and only refuses new submissions.
     */
    @Override
    public void onDestroy() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        bus.unregister(this);
        bus.unregister(notificationListener);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the instance recorded in onStartCommand, or null before one was recorded.
     */
    public static DownloadService getInstance() {
        return instance;
    }

    /**
     * The loop sees the flag before its next track, and cancel(true) interrupts the download
     * thread. Clearing the future lets the next executeNext submit a new run, which queues behind
     * the old one on the single thread.
     */
    public void haltDownloading() {
        stopping.set(true);

        if(executingDownload!=null) {
            executingDownload.cancel(true);
            executingDownload= null;
        }
    }

    /**
     * Returns true only when the list contains the current track by Track equality. In that case
     * it halts downloading and waits for the in-flight pass to release the semaphore. Any other
     * list changes nothing and returns false.
     */
    public boolean abortDownloads(ImmutableList<Track> trackList) {
        if(trackList.contains(currentlyDownloadingTrack)) {
            haltDownloading();

            try {
                // Acquiring and releasing at once is a pure wait for downloadSingleTrack's finally
                // block. If interrupted, it stops waiting and still returns true.
                executionLatch.acquire(1);
                executionLatch.release(1);
            } catch(InterruptedException e) {

            }
            return true;
        } else {
            return false;
        }
    }

    @Subscribe
    public void downloadProgressChanged(DownloadProgressEvent event) {
        // Keeps the static track in step with progress events so later start commands show the
        // right name.
        downloadingTrack = event.track;
    }

    /**
     * Each status event gets its own thread. It cancels notification 1001 once the manager has no
     * active downloads, and for DOWNLOADING it posts a fresh notification with the event track's
     * artist and title and the download count. The track text is only set when the static track is
     * non-null.
     */
    @Subscribe
    public void trackDownloadStatusChanged(final TrackStatusChangedEvent event) {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Runs before the DOWNLOADING check, so a DOWNLOADING event seen with no
                    // active downloads first cancels the notification and then posts it again.
                    if (downloadManager.getActiveDownloads().isEmpty()) {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(1001);
                    }
                    if (event.status == DownloadStatus.DOWNLOADING) {
                        builder = new NotificationCompat.Builder(DownloadService.this);
                        builder.setContentTitle(DownloadService.this.getString(R.string.downloading_track));
                        builder.setTicker(DownloadService.this.getString(R.string.starting_download));
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(DownloadService.this.getResources(),
                                    R.drawable.noti_24);
                            builder.setLargeIcon(LargeNotificationIcon);
                            builder.setSmallIcon(R.drawable.noti_24);
                        } else {
                            Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(DownloadService.this.getResources(),
                                    R.drawable.icon_melratix);
                            builder.setLargeIcon(LargeNotificationIcon);
                            builder.setSmallIcon(R.drawable.icon_melratix);
                        }
                        builder.setOnlyAlertOnce(true);
                        builder.setOngoing(true);
                        // Badge number from the last DownloadCountChangedEvent; it is 0 until one
                        // arrives.
                        builder.setNumber(activeDownloadCount);
                        if(downloadingTrack != null) {
                            builder.setProgress(0, 0, true);
                            builder.setContentText(event.track.getArtist().getName()+" - "+event.track.getTitle());
                        }
                        Intent notificationIntent = new Intent(DownloadService.this, SidebarActivity.class);
                        notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
                        PendingIntent pending = PendingIntent.getActivity(DownloadService.this,1001,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pending);
                        // The pause button sends PauseAction to this service, which switches the
                        // notification to its paused form.
                        Intent pauseIntent = new Intent(DownloadService.this,DownloadService.class).setAction("PauseAction");
                        PendingIntent pInt = PendingIntent.getService(DownloadService.this, 1001, pauseIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(R.drawable.notification_pause,
                                getString(R.string.pause_downloading),
                                pInt);
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.notify(1001, builder.build());
                    }
                }
            };
            t.start();
        } catch (NullPointerException ex) {

        }
    }

    @Subscribe
    public void downloadCountChanged(DownloadCountChangedEvent event) {
        // Written on the bus thread and read by notification threads; only the badge number
        // depends on it.
        activeDownloadCount = event.downloadCount;
    }

}

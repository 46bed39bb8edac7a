/*
 * Measures how much of each track was played, using the play and stop marks posted on the bus. The
 * finished play is stored in the tracking database on the executor when the status moves from
 * Stopped to Playing. On each track start while online, every stored play is sent to the API and
 * removed, and a chart call goes out for each play flagged for charting. Only gains of stop marks
 * over the highest mark seen count as play time.
 */
package de.melratix.androidapp.playerservice;

import com.google.common.util.concurrent.Futures;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TrackingDb;
import de.melratix.androidapp.model.domain.TrackPlaying;
import de.melratix.androidapp.playerservice.events.PlayTimeEvent;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.util.Analytics;

import domain.exceptions.ApiException;
import domain.models.Track;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

/**
 * Accumulates how long each track was played, stores the plays and submits
 * the stored plays to the API when online.
 */
class PlayTimeTracker {

    /**
     * Static, so it is shared by every instance; tryLock means a submission that finds it held is
     * dropped, not queued.
     */
    private static final Lock TRACKING_LOCK = new ReentrantLock();
    /**
     * Milliseconds of play counted for the current track; highLevelMark is the furthest position
     * reported so far.
     */
    private int accumulatedPlayTime;
    private int highLevelMark;
    @Inject
    PlayerStateMachine sm;

    @Inject
    ExecutorService executorService;

    @Inject
    Analytics analytics;

    @Inject
    DownloadManager downloadManager;

    /**
     * A track shorter than 30 s charts after 30% of its length (for example 6 s of a 20 s track);
     * a longer track needs 30 s.
     */
    private static final int SECONDS_TO_WAIT_IN_FULLLENGTH_MODE = 30;
    private static final float MINIMUM_LISTENING_PERCENTAGE = 0.3F;
    private Track currentTrack;

    private int quality, state, type;
    /** The last play handed to the pool to be stored; a submission waits for it. */
    private Future<?> lastSave;

    @Inject
    TrackingDb trackingDb;
    @Inject
    MelratixApi api;

    @Subscribe
    public void trackStartedPlaying(TrackPlayStartedEvent event) {
        accumulatedPlayTime = 0;
        highLevelMark = 0;
        currentTrack = event.track;
        // The radio flags of the state machine decide the play type recorded.
        if (sm.isArtistRadioOn() || sm.isGenreRadioOn()) {
            type = TrackPlaying.PlayType.RadioPlay.code;
        } else {
            type = TrackPlaying.PlayType.OnDemand.code;
        }

        String trackUrl = downloadManager.generateUrlForTrack(event.track);
        if (trackUrl == null) {
            state = 0; // not offline
        } else {
            // State 0 is not downloaded, 2 is a URL containing "localDownloaded", and 1 is any
            // other download URL.
            boolean streamingFromCache = trackUrl.contains("localDownloaded");

            if (!streamingFromCache) {
                state = 1;
            } else {
                state = 2;
            }
        }

        if (Main.get(Connectivity.class).isOnline()) { // only submit tracks when
                                                       // connected
            final Future<?> saveBefore = lastSave;
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    // The pool has three threads: without this wait, the play stored at the
                    // track change could be read after this submission and go out a track late.
                    if (saveBefore != null) {
                        Futures.getUnchecked(saveBefore);
                    }
                    // If another submission holds the lock, this one does nothing; the stored
                    // plays go out at a later track start.
                    if (TRACKING_LOCK.tryLock()) {
                        try {

                            List<TrackPlaying> allPlays;
                            try {
                                allPlays = trackingDb.getAllPlays();
                                if (allPlays.isEmpty()) {
                                    return;
                                }
                            } catch (Exception e) {
                                analytics.onError("PTT-1", e.getMessage(), "PTT");
                                return;
                            }

                            try {
                                // If trackPlaying throws, removePlays is skipped and the plays
                                // stay stored for the next submission.
                                api.trackPlaying(allPlays);
                                trackingDb.removePlays(allPlays);

                                for (TrackPlaying play : allPlays) {
                                    if (play.shouldChart()) { // shouldChart is related to listening percentage
                                        api.chartPlaying(play.getTrackId());
                                    }
                                }
                            } catch (ApiException e) {
                                analytics.onError("PTT-2", e.getMessage(), "PTT");
                            } catch (DbException e) {
                                analytics.onError("PTT-3", e.getMessage(), "PTT");
                            } catch (Exception e) {
                                // reported; plays removed before this point
                                // are not submitted again
                                analytics.onError("PTT-5", e.getMessage(), "PTT");
                            }
                        } finally {
                            TRACKING_LOCK.unlock();
                        }
                    }

                }
            });
        }

    }

    @Subscribe
    public void playerStateChanged(PlayerStateChangedEvent event) {
        // Saves only on a Stopped to Playing change with at least 1000 ms counted; 999 ms is
        // neither saved nor reset here.
        if (accumulatedPlayTime / 1000 > 0 && event.newStatus == PlayerStatus.Playing
                && event.oldStatus == PlayerStatus.Stopped && currentTrack != null) {
            saveToDatabase();
            accumulatedPlayTime = 0;
            highLevelMark = 0;
            currentTrack = event.currentTrack;
        }
    }

    @Subscribe
    public void playTimeChanged(PlayTimeEvent event) {
        if (event.type == PlayTimeEvent.PlayTimeType.Stop) {
            stop(event.time);
        } else {
            start(event.time);
        }

    }

    private void saveToDatabase() {
        lastSave = executorService.submit(new Runnable() {
            // The values are copied when the task is queued, so the counter resets that follow do
            // not change what gets stored.
            final Track track = currentTrack;
            // Whole seconds: 45600 ms is stored as 45.
            final int playTime = accumulatedPlayTime / 1000;
            final int inttype = type;
            final int intstate = state;

            @Override
            public void run() {
                try {
                    boolean shouldChart = (track.getLength() < SECONDS_TO_WAIT_IN_FULLLENGTH_MODE) ? playTime >= (MINIMUM_LISTENING_PERCENTAGE * track
                            .getLength())
                            : playTime >= SECONDS_TO_WAIT_IN_FULLLENGTH_MODE;

                    trackingDb.savePlay(track, playTime, shouldChart, inttype, quality, intstate);

                } catch (Exception e) {
                    analytics.onError("PTT-4", e.getMessage(), "PTT");
                }

            }
        });
    }

    /**
     * Adds only progress past the furthest mark. For example, play at 0 and stop at 40000 adds
     * 40000 ms. After seeking back, play at 10000 and stop at 25000 adds nothing.
     */
    private void stop(int time) {
        if (time > highLevelMark) {
            accumulatedPlayTime += time - highLevelMark;
        }

        highLevelMark = Math.max(highLevelMark, time);
    }

    private void start(int time) {
        // Raising the mark at a play mark keeps the skipped span out of the count after a forward
        // seek: play at 60000, then stop at 70000, adds 10000.
        highLevelMark = Math.max(highLevelMark, time);
    }

}

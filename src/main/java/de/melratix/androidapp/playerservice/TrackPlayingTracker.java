/*
 * Reports track plays to the injected API and withdraws a report when a track is stopped after
 * less than 15 seconds of actual playing time. The two event-bus handlers share three fields.
 * trackPlayStarted resets them and submits the play report. playerStatusChanged adds up playing
 * time across pause and resume, and on Stopped decides whether to cancel. Both API calls run as
 * Runnables on the injected executor, so the handlers never wait on the network, and an
 * ApiException is swallowed there. Nothing is tracked while offline, and playerStatusChanged does
 * nothing until a started track has been recorded.
 */
package de.melratix.androidapp.playerservice;

import android.content.SharedPreferences;

import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;

import domain.exceptions.ApiException;
import domain.models.Track;
import domain.models.TracksContainer;
import domain.util.TimeProvider;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

class TrackPlayingTracker {

    /**
     * Plays shorter than this, summed over all playing stretches, are cancelled on Stop. For
     * example 8 s + 5 s = 13 s is cancelled, while 8 s + 9 s = 17 s is kept.
     */
    private static final Seconds TRACK_PLAYING_CANCEL_INTERVAL = Seconds.seconds(15);

    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    MelratixApi melratixApi;

    @Inject
    ExecutorService executorService;

    @Inject
    TimeProvider timeProvider;

    /**
     * Track of the last reported play; null makes playerStatusChanged ignore every event.
     */
    private Track lastTrackTracked;

    /**
     * Start of the current playing stretch; null while paused, so a Stop after a pause does not
     * count that stretch twice.
     */
    private DateTime trackPlayingCalled;

    /**
     * Playing time summed over finished stretches of lastTrackTracked.
     */
    private Seconds totalSecondsPlayed;

    @Subscribe
    public void trackPlayStarted(TrackPlayStartedEvent event) {
        // An offline start is neither reported nor tracked, and the fields keep the previous
        // track's values.
        if (Main.get(Connectivity.class).isOnline()) {
            lastTrackTracked = event.track;
            trackPlayingCalled = timeProvider.getTime();
            totalSecondsPlayed = Seconds.seconds(0);
            executorService.submit(new TrackPlayRunnable(event.track, event.container));
        }
    }

    @Subscribe
    public void playerStatusChanged(PlayerStateChangedEvent event) {
        if (lastTrackTracked != null) {
            if (event.newStatus == PlayerStatus.Paused && event.oldStatus == PlayerStatus.Playing) {
                // Closes the running stretch; Joda's secondsBetween counts whole seconds only.
                totalSecondsPlayed = totalSecondsPlayed.plus(Seconds.secondsBetween(trackPlayingCalled, timeProvider.getTime()));
                trackPlayingCalled = null;
            } else if (event.newStatus == PlayerStatus.Playing && event.oldStatus == PlayerStatus.Paused) {
                // Opens a new stretch, so time spent paused is not counted.
                trackPlayingCalled = timeProvider.getTime();
            } else if (event.newStatus == PlayerStatus.Stopped) {
                // Null here means the player was paused, and that stretch was already added.
                if (trackPlayingCalled != null) {
                    totalSecondsPlayed = totalSecondsPlayed.plus(Seconds.secondsBetween(trackPlayingCalled, timeProvider.getTime()));
                }

                // At or above the threshold nothing is sent, and the fields keep their values
                // until the next trackPlayStarted.
                if (totalSecondsPlayed.isLessThan(TRACK_PLAYING_CANCEL_INTERVAL)) {
                    executorService.submit(new CancelTrackPlayRunnable(lastTrackTracked));
                    lastTrackTracked = null;
                    totalSecondsPlayed = Seconds.seconds(0);
                }
            }
        }
    }

    /**
     * Withdraws the play report for one track on the executor thread; an ApiException is ignored.
     */
    private final class CancelTrackPlayRunnable implements Runnable {

        private final Track track;

        private CancelTrackPlayRunnable(Track track) {
            this.track = track;
        }


        @Override
        public void run() {
            try {
                melratixApi.cancelTrackPlaying(track.getId());
            } catch (ApiException ignored) {
            }
        }
    }

    /**
     * Reports a play on the executor thread and passes the container id only when the track came
     * from a Playlist container; otherwise it passes null.
     */
    private final class TrackPlayRunnable implements Runnable {
        private final Track track;
        private final TracksContainer container;

        private TrackPlayRunnable(Track track, TracksContainer container) {
            this.track = track;
            this.container = container;
        }

        @Override
        public void run() {
            try {
                Long containerId = null;

                if (this.container != null
                        && this.container.getContainerType() == TracksContainer.ContainerType.Playlist) {
                    containerId = this.container.getId();
                }

                // Read at send time on the executor thread, so the current preference applies. A
                // missing key counts as false, and the API receives the negated value.
                boolean scrobbling = sharedPreferences.getBoolean("scrobbling", false);

                melratixApi.trackPlaying(track.getId(), !scrobbling, containerId, track.getQuality());
            } catch (ApiException ignored) {
            }
        }
    }
}

/*
 * Player events schedule or cancel a message on currentCallHandler; handleMessage hands the call
 * to the executor, where a CurrentCallRunnable calls the API, updates My Music intervals and, if
 * the session is still this device's, schedules a GET after the server's refresh interval. A
 * generation counter shared under the handler's lock lets a call that finishes after a cancel drop
 * its result.
 */
package de.melratix.androidapp.playerservice;

import android.os.Handler;
import android.os.Message;

import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.CurrentSession;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;

import domain.exceptions.ApiException;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import main.Main;

import online.Connectivity;

/**
 * Listens to player events and, while a track is playing, claims or refreshes the current
 * session at the interval the server returns. If the session belongs to another device or
 * application, the player is sent an error to stop playback.
 */
class CurrentCallTracker implements Handler.Callback {
    /**
     * SET claims the session for this device; GET only reads it.
     */
    private enum CurrentCallType {
        GET,
        SET
    }
    @Inject AuthenticationManager authenticationManager;
    @Inject ExecutorService executorService;
    @Inject MelratixApi melratixApi;
    @Inject @Named("DeviceOrApplication") String deviceOrApplication;
    @Inject PlayerStateMachine playerStateMachine;
    @Inject MyMusicManager myMusicManager;

    /**
     * Created with no Looper argument, so it dispatches on the thread that constructs this
     * tracker, which must have a Looper.
     */
    private final Handler currentCallHandler = new Handler(this);

    /**
     * Incremented on every cancel, so a call already running on the executor can tell that it
     * was cancelled. Guarded by currentCallHandler.
     */
    private int currentCallGeneration;

    @Subscribe public void trackPlayStarted(TrackPlayStartedEvent event) {
        // A user-triggered start claims the session; any other start only checks it.
        scheduleCurrentCall(event.userTriggered);
    }

    @Subscribe public void currentTrackChanged(CurrentTrackChangedEvent event) {
        cancelCurrentCall();
    }

    @Subscribe public void playerStatusChanged(PlayerStateChangedEvent event) {
        if (event.newStatus != PlayerStatus.Playing) {
            // Any status other than Playing stops the cycle; resuming from Paused claims the
            // session again, while other changes into Playing wait for a TrackPlayStartedEvent.
            cancelCurrentCall();
        } else if (event.oldStatus == PlayerStatus.Paused) {
            scheduleCurrentCall(true);
        }
    }

    private void cancelCurrentCall() {
        synchronized (currentCallHandler) {
            // The bump invalidates a runnable already on the executor, while removeMessages clears
            // calls still waiting; a runnable built at generation 3 that finds 4 after a track
            // change discards its result.
            currentCallGeneration++;
            currentCallHandler.removeMessages(0);
        }
    }

    private void scheduleCurrentCall(boolean userTriggered) {
        synchronized (currentCallHandler) {
            // The nested lock on the same object is re-entrant; clearing first leaves at most one
            // pending call.
            cancelCurrentCall();
            Message m;
            if (userTriggered) {
                m = currentCallHandler.obtainMessage(0, CurrentCallType.SET);
            } else {
                m = currentCallHandler.obtainMessage(0, CurrentCallType.GET);
            }
            currentCallHandler.sendMessage(m);
        }
    }

    @Override public boolean handleMessage(Message message) {
        // The network call runs on the executor, not on the handler thread.
        executorService.submit(new CurrentCallRunnable((CurrentCallType) message.obj));
        return true;
    }

    private class CurrentCallRunnable implements Runnable {
        private final CurrentCallType type;
        private final int generation;

        public CurrentCallRunnable(CurrentCallType type) {
            this.type = type;
            synchronized (currentCallHandler) {
                // Read when handleMessage builds the runnable, after any cancel that came before
                // the send, so only later cancels invalidate it.
                generation = currentCallGeneration;
            }
        }

        @Override public void run() {
            if (Main.get(Connectivity.class).isOnline()) {
                CurrentSession currentSession;
                try {
                    if (type == CurrentCallType.GET) {
                        currentSession = melratixApi.getCurrentSession();
                    } else {
                        currentSession = melratixApi.claimCurrentSession();
                    }
                } catch (ApiException e) {
                    // A failed call ends the cycle without rescheduling, as does being offline,
                    // until another player event schedules a call.
                    return;
                }

                myMusicManager.setUpdateIntervals(currentSession.getPlaylistsUpdateInterval(), currentSession.getFavoritesUpdateInterval());
                myMusicManager.startUpdateIfStale(currentSession.getPlaylistsLastUpdated(), currentSession.getFavoritesLastUpdated());

                User user = authenticationManager.getUser();
                assert user != null;

                // The session counts as this device's only if both the session id and the
                // device-or-application string match.
                if (user.getDeviceSession().equals(currentSession.getSessionIdentifier()) && deviceOrApplication.equals(currentSession.getDeviceOrApplication())) {
                    synchronized (currentCallHandler) {
                        if (generation != currentCallGeneration) {
                            return;
                        }
                        long delay = currentSession.getRefreshCurrentInterval().toStandardDuration().getMillis();
                        // Cancelling first makes the delayed GET the only pending message.
                        cancelCurrentCall();
                        Message m = currentCallHandler.obtainMessage(0, CurrentCallType.GET);
                        currentCallHandler.sendMessageDelayed(m, delay);
                    }
                } else {
                    synchronized (currentCallHandler) {
                        if (generation != currentCallGeneration) {
                            return;
                        }
                    }
                    // Sent outside the lock; message code 6 carries the PingPong error for the
                    // player state machine.
                    sendStopMessage();
                }
            }
        }

        private void sendStopMessage() {
            Message errorMessage = playerStateMachine.obtainMessage(6);
            errorMessage.getData().putSerializable("error_type", PlayerError.PingPong);
            playerStateMachine.sendMessage(errorMessage);
        }
    }
}

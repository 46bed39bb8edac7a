/*
 * Stand-in for Cast of Google Play services cast, which no served package provides. Its CastApi
 * works on the stand-in CastDevice of a connected GoogleApiClient (the device in the CastOptions
 * the client was built with): it launches and stops a receiver application there, opens and closes
 * message channels and sets the volume. Results come back through PendingResult on the main thread.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

public final class Cast {

    public static final String EXTRA_APP_NO_LONGER_RUNNING = "app-no-longer-running";

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    public static final CastApi CastApi = new CastApi();

    static final int SUCCESS = 0;
    static final int FAILED = 1;

    private Cast() {
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        /**
         * Never called by this stub; the library calls it when the connection to the receiver
         * application is lost, for example when another client launches a different application.
         */
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    /** Receives the messages that a receiver sends on one namespace. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener castListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            this.castDevice = castDevice;
            this.castListener = castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener castListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            /** The stand-in keeps no log of its own. */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, castListener);
            }
        }
    }

    public static final class CastApi {

        private CastApi() {
        }

        /**
         * Starts the application on the device, or joins it when it runs already and relaunch is
         * false. Fails when the client is not connected to a device.
         */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                final String applicationId, boolean relaunchIfRunning) {
            final CastOptions options = optionsOf(client);
            final CastDevice device = options == null ? null : options.castDevice;
            if (device == null) {
                return pending(new ApplicationConnection(new Status(FAILED), null, null, false));
            }
            final boolean launch = relaunchIfRunning || !applicationId.equals(device.runningApplicationId);
            if (launch) {
                stopMedia(device);
                device.runningApplicationId = applicationId;
                device.sessionId = UUID.randomUUID().toString();
                tellListener(options.castListener, false);
            }
            // The metadata carries only the application id, while the library's also gives the
            // application's name and the namespaces it supports.
            return pending(new ApplicationConnection(new Status(SUCCESS),
                    new ApplicationMetadata(applicationId), device.sessionId, launch));
        }

        /** Stops the application whose session has the given id; another id stops nothing. */
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            final CastDevice device = connectedDevice(client);
            if (device.sessionId == null || !device.sessionId.equals(sessionId)) {
                return pending(new Status(FAILED));
            }
            stopMedia(device);
            device.runningApplicationId = null;
            device.sessionId = null;
            device.channels.clear();
            return pending(new Status(SUCCESS));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            final CastDevice device = connectedDevice(client);
            if (device.runningApplicationId == null) {
                throw new IOException("No application is running on " + device);
            }
            device.channels.put(namespace, callbacks);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            connectedDevice(client).channels.remove(namespace);
        }

        public double getVolume(GoogleApiClient client) {
            return connectedDevice(client).volume;
        }

        public void setVolume(GoogleApiClient client, double volume) {
            final CastDevice device = connectedDevice(client);
            device.volume = Math.max(0.0, Math.min(1.0, volume));
            tellListener(optionsOf(client).castListener, true);
        }
    }

    private static final class ApplicationConnection implements ApplicationConnectionResult {
        private final Status status;
        private final ApplicationMetadata metadata;
        private final String sessionId;
        private final boolean wasLaunched;

        ApplicationConnection(Status status, ApplicationMetadata metadata, String sessionId, boolean wasLaunched) {
            this.status = status;
            this.metadata = metadata;
            this.sessionId = sessionId;
            this.wasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return metadata;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public String getApplicationStatus() {
            // A fixed text, whereas the library passes on the status text that the receiver
            // application reports.
            return metadata == null ? null : "Running";
        }

        @Override
        public boolean getWasLaunched() {
            return wasLaunched;
        }
    }

    /** The Cast options of a connected client, else null. */
    private static CastOptions optionsOf(GoogleApiClient client) {
        return client != null && client.isConnected() ? client.getApiOptions(API) : null;
    }

    private static CastDevice connectedDevice(GoogleApiClient client) {
        final CastOptions options = optionsOf(client);
        if (options == null || options.castDevice == null) {
            throw new IllegalStateException("Not connected to a cast device");
        }
        return options.castDevice;
    }

    /** The device of a connected client that runs an application, else null. */
    static CastDevice runningDevice(GoogleApiClient client) {
        final CastOptions options = optionsOf(client);
        final CastDevice device = options == null ? null : options.castDevice;
        return device != null && device.runningApplicationId != null ? device : null;
    }

    private static void stopMedia(CastDevice device) {
        if (device.mediaPlayer != null) {
            device.mediaPlayer.stop();
        }
    }

    private static void tellListener(final Listener listener, final boolean volume) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (volume) {
                    listener.onVolumeChanged();
                } else {
                    listener.onApplicationStatusChanged();
                }
            }
        });
    }

    /**
     * The work is already done on the caller's thread, so await returns at once; in the library
     * the request goes to the device and the result arrives when the device answers.
     */
    static <R extends Result> PendingResult<R> pending(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }
}

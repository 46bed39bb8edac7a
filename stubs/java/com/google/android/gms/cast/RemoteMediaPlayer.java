/*
 * Stand-in for RemoteMediaPlayer of Google Play services cast, which no served package provides.
 * It "plays" a loaded MediaInfo on the stand-in CastDevice of the client without sound: a position
 * clock runs while it plays, seek moves it, and when the media's length is known (read from the
 * content address with MediaMetadataRetriever) the player turns idle with the reason FINISHED at
 * its end. Each change of state goes as a status message on the media namespace; it reaches the
 * status listener only while this player's channel is open on the device
 * (Cast.CastApi.setMessageReceivedCallbacks), as with a real receiver.
 */
package com.google.android.gms.cast;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private static final String NAMESPACE = "media";
    private static final String STATUS_MESSAGE = "MEDIA_STATUS";
    private static final String METADATA_MESSAGE = "MEDIA_METADATA";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            position = duration;
            positionTime = SystemClock.uptimeMillis();
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_FINISHED;
            send(STATUS_MESSAGE);
        }
    };
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private CastDevice device;
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long positionTime;
    private long duration = -1;

    public RemoteMediaPlayer() {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        this.statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        this.metadataListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** The status since the last load; null before any. */
    public MediaStatus getMediaStatus() {
        return mediaInfo == null ? null : new MediaStatus(playerState, idleReason);
    }

    /** Loads the media on the client's device, in place of what played there, from its start. */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, final MediaInfo info, boolean autoplay) {
        final CastDevice target = Cast.runningDevice(client);
        if (target == null) {
            return result(Cast.FAILED);
        }
        if (target.mediaPlayer != null && target.mediaPlayer != this) {
            target.mediaPlayer.stop();
        }
        device = target;
        target.mediaPlayer = this;
        mediaInfo = info;
        duration = -1;
        position = 0;
        positionTime = SystemClock.uptimeMillis();
        playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        handler.removeCallbacks(finish);
        readDuration(info);
        send(METADATA_MESSAGE);
        send(STATUS_MESSAGE);
        return result(Cast.SUCCESS);
    }

    public long getApproximateStreamPosition() {
        long current = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            current += SystemClock.uptimeMillis() - positionTime;
        }
        return duration >= 0 ? Math.min(current, duration) : current;
    }

    /** Moves the clock of the loaded media to the position in milliseconds. */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        if (mediaInfo == null || device == null || Cast.runningDevice(client) != device
                || playerState == MediaStatus.PLAYER_STATE_IDLE) {
            return result(Cast.FAILED);
        }
        this.position = duration >= 0 ? Math.max(0, Math.min(position, duration)) : Math.max(0, position);
        positionTime = SystemClock.uptimeMillis();
        scheduleFinish();
        send(STATUS_MESSAGE);
        return result(Cast.SUCCESS);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        if (STATUS_MESSAGE.equals(message) && statusListener != null) {
            statusListener.onStatusUpdated();
        } else if (METADATA_MESSAGE.equals(message) && metadataListener != null) {
            metadataListener.onMetadataUpdated();
        }
    }

    /** The receiver application went away: the media stops where it is, and no status follows. */
    void stop() {
        handler.removeCallbacks(finish);
        position = getApproximateStreamPosition();
        positionTime = SystemClock.uptimeMillis();
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
        if (device != null && device.mediaPlayer == this) {
            device.mediaPlayer = null;
        }
        device = null;
    }

    private void scheduleFinish() {
        handler.removeCallbacks(finish);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration >= 0) {
            handler.postDelayed(finish, Math.max(0, duration - getApproximateStreamPosition()));
        }
    }

    /** Reads the length of the media off the main thread; it stays unknown if it can't be read. */
    private void readDuration(final MediaInfo info) {
        new Thread("RemoteMediaPlayer duration") {
            @Override
            public void run() {
                long length = -1;
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(info.contentId, new HashMap<String, String>());
                    final String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (value != null) {
                        length = Long.parseLong(value);
                    }
                } catch (RuntimeException e) {
                    length = -1;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                        // nothing more to free
                    }
                }
                final long readLength = length;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaInfo == info && device != null && readLength >= 0) {
                            duration = readLength;
                            scheduleFinish();
                        }
                    }
                });
            }
        }.start();
    }

    /** Sends a message from the device on the media namespace, on the main thread's next turn. */
    private void send(final String message) {
        final CastDevice from = device;
        if (from == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                from.deliver(NAMESPACE, message);
            }
        });
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        final Status status = new Status(statusCode);
        return Cast.pending((MediaChannelResult) new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}

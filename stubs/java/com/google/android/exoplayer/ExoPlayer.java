/*
 * Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), written from the app's calls
 * (playerservice.impl.MelratixExoPlayer, ExtractorRendererBuilder). A renderer/device stand-in:
 * it reads the stream it is given and takes the player from preparing through buffering and
 * ready to ended on the play clock, with the listener callbacks ExoPlayer gives, but decodes and
 * plays no audio. See ExoPlayerImpl.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    long UNKNOWN_TIME = -1;

    final class Factory {

        private Factory() {
        }

        /**
         * @param minBufferMs     media buffered ahead before playback starts
         * @param minRebufferMs   media buffered ahead before playback resumes after running dry
         */
        public static ExoPlayer newInstance(final int rendererCount, final int minBufferMs, final int minRebufferMs) {

            return new ExoPlayerImpl(minBufferMs, minRebufferMs);
        }
    }

    /** Called on the thread that made the player (the main thread when it has no Looper). */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    /** Only the first renderer's source is played. */
    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getCurrentPosition();

    /** In milliseconds, or UNKNOWN_TIME. */
    long getDuration();

    int getBufferedPercentage();
}

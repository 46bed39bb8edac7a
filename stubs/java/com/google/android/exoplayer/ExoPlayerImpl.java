/*
 * Stand-in for ExoPlayer 1.x's player, written from the app's calls (see ExoPlayer). It runs on
 * the Looper of the thread that made it: calls from other threads are posted there, and a tick
 * every 10 ms moves the state on. Preparing lasts until the extractor has read the stream's
 * header, buffering until minBufferMs (minRebufferMs after running dry) is read ahead of the
 * position or the whole stream is read; while ready and playWhenReady the position follows
 * SystemClock.elapsedRealtime, and it ends at the duration once the stream is read. A failed
 * read stops the player (idle) and reaches onPlayerError.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {

    private static final int TICK_MS = 10;

    private final int minBufferMs;
    private final int minRebufferMs;
    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = new Runnable() {

        @Override
        public void run() {

            doSomeWork();
        }
    };

    private volatile ExtractorSampleSource source;
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long positionMs;
    // Owned by the player's thread.
    private boolean clockRunning;
    private long lastTickMs;
    private boolean rebuffering;
    private int generation;

    ExoPlayerImpl(final int minBufferMs, final int minRebufferMs) {

        this.minBufferMs = minBufferMs;
        this.minRebufferMs = minRebufferMs;
        final Looper looper = Looper.myLooper();
        // ExoPlayer 1.x does its playback work on a background thread of its own and only posts
        // events to this looper. Here the state machine, the ticks and every listener call run on
        // this looper, so playback only moves on while the looper runs.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(final Listener listener) {

        listeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {

        run(new Runnable() {

            @Override
            public void run() {

                stopSource();
                // Any further renderers are ignored, where ExoPlayer 1.x drives every renderer
                // passed to prepare.
                source = renderers[0].source;
                source.start();
                rebuffering = false;
                advanceClock();
                enter(STATE_PREPARING, generation);
            }
        });
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {

        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        // Both callbacks fire together here, on the player's thread. ExoPlayer 1.x reports the
        // state change at once on the calling thread and the commit only later, after its playback
        // thread has applied it.
        run(new Runnable() {

            @Override
            public void run() {

                advanceClock();
                clockRunning = playWhenReady;
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {

        return playWhenReady;
    }

    @Override
    public void seekTo(final long positionMs) {

        run(new Runnable() {

            @Override
            public void run() {

                final long duration = getDuration();
                ExoPlayerImpl.this.positionMs = Math.max(0, duration >= 0 ? Math.min(positionMs, duration) : positionMs);
                advanceClock();
                if (state == STATE_READY || state == STATE_ENDED) {
                    generation++;
                    handler.removeCallbacks(tick);
                    rebuffering = false;
                    enter(STATE_BUFFERING, generation);
                }
            }
        });
    }

    @Override
    public void stop() {

        run(new Runnable() {

            @Override
            public void run() {

                stopSource();
                if (state != STATE_IDLE) {
                    enter(STATE_IDLE, -1);
                }
            }
        });
    }

    @Override
    public void release() {

        run(new Runnable() {

            @Override
            public void run() {

                stopSource();
                listeners.clear();
                state = STATE_IDLE;
            }
        });
    }

    @Override
    public long getCurrentPosition() {

        return positionMs;
    }

    @Override
    public long getDuration() {

        final ExtractorSampleSource current = source;
        return current == null ? UNKNOWN_TIME : current.getDurationMs();
    }

    @Override
    public int getBufferedPercentage() {

        final ExtractorSampleSource current = source;
        return current == null ? 0 : current.getBufferedPercentage();
    }

    private void run(final Runnable runnable) {

        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private void stopSource() {

        generation++;
        handler.removeCallbacks(tick);
        if (source != null) {
            source.stop();
            source = null;
        }
    }

    private void advanceClock() {

        final long now = SystemClock.elapsedRealtime();
        if (state == STATE_READY && clockRunning) {
            positionMs += now - lastTickMs;
        }
        lastTickMs = now;
    }

    /**
     * Tells the listeners of the new state, then ticks on unless the state is final or a listener
     * has meanwhile stopped, prepared or seeked the player (which moves the generation on).
     */
    private void enter(final int newState, final int tickGeneration) {

        state = newState;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
        if (tickGeneration == generation && newState != STATE_IDLE && newState != STATE_ENDED) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void doSomeWork() {

        final ExtractorSampleSource current = source;
        if (current == null) {
            return;
        }
        advanceClock();
        final IOException error = current.getError();
        if (error != null) {
            stopSource();
            enter(STATE_IDLE, -1);
            final ExoPlaybackException exception = new ExoPlaybackException(error);
            for (Listener listener : listeners) {
                listener.onPlayerError(exception);
            }
            return;
        }
        final boolean loaded = current.isLoaded();
        final long duration = current.getDurationMs();
        final long buffered = current.getBufferedPositionMs();
        if (state == STATE_READY && buffered >= 0 && positionMs > buffered) {
            positionMs = buffered;
        }
        if (state == STATE_PREPARING && current.isPrepared()) {
            enter(STATE_BUFFERING, generation);
        } else if (state == STATE_BUFFERING && (loaded || buffered - positionMs >= (rebuffering ? minRebufferMs : minBufferMs))) {
            enter(STATE_READY, generation);
        } else if (state == STATE_READY && loaded && positionMs >= duration) {
            enter(STATE_ENDED, generation);
        } else if (state == STATE_READY && !loaded && positionMs >= buffered) {
            rebuffering = true;
            enter(STATE_BUFFERING, generation);
        } else {
            handler.postDelayed(tick, TICK_MS);
        }
    }
}

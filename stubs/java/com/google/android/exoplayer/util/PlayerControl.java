/*
 * Stand-in for ExoPlayer 1.x's util.PlayerControl, written from the app's calls
 * (MelratixExoPlayer): media-player style controls over an ExoPlayer, times in milliseconds.
 */
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(final ExoPlayer exoPlayer) {

        this.exoPlayer = exoPlayer;
    }

    public void start() {

        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {

        exoPlayer.setPlayWhenReady(false);
    }

    public boolean isPlaying() {

        return exoPlayer.getPlayWhenReady();
    }

    public int getCurrentPosition() {

        return (int) exoPlayer.getCurrentPosition();
    }

    /** 0 while the duration is unknown. */
    public int getDuration() {

        final long duration = exoPlayer.getDuration();
        return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
    }

    public int getBufferPercentage() {

        return exoPlayer.getBufferedPercentage();
    }

    public void seekTo(final int timeMillis) {

        exoPlayer.seekTo(timeMillis);
    }
}

/*
 * Stand-in for ExoPlayer 1.x's ExoPlaybackException, written from the app's calls: the error
 * handed to ExoPlayer.Listener.onPlayerError, wrapping what failed (see ExoPlayer).
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(final Throwable cause) {

        super(cause);
    }
}

/*
 * Stand-in for ExoPlayer 1.x's audio.AudioTrack, written from the app's calls: only the two
 * errors its listener hears of (see ExoPlayer; no audio is played here).
 */
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}

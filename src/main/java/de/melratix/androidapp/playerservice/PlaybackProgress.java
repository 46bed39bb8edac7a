/*
 * Fixed snapshot of buffered percentage, duration and position, returned by the media player for
 * getPlaybackProgress.
 */
package de.melratix.androidapp.playerservice;

public final class PlaybackProgress{

    public final int bufferPercent;
    public final int duration;
    public final int position;

    public PlaybackProgress(int bufferPercent, int duration, int position) {
        this.bufferPercent = bufferPercent;
        this.duration = duration;
        this.position = position;
    }

}

/*
 * Declares the low-level audio player: start a stream from a URL in a given format for a track,
 * then pause, resume, stop, seek, query position and progress, and tear down. Its listener reports
 * completion, errors, finished seeks and start of play.
 */
package de.melratix.androidapp.playerservice;

import domain.models.Track;

import java.io.IOException;

public interface MelratixMediaPlayer
{
    public interface StateChangeListener
    {
        void onPlaybackComplete();

        void onError(int what, int extra);

        void onSeekComplete();

        void onTrackStartOfPlay();
    }

    public static enum Format
    {
        Mp4, Mp3, Unknown
    }

    public void play(String url, Format format, Track track) throws IOException;

    public void pause();

    public void stop();

    public void unpause();

    public void seekTo(int positionSeconds);

    public int getCurrentPosition();

    public void setStateChangeListener(StateChangeListener listener);

    public PlaybackProgress getPlaybackProgress();

    public void killPlayer();
}

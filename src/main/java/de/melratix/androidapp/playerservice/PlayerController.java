/*
 * Declares playback commands: shuffle and repeat settings, picking a track by index, seeking,
 * skipping, play, adding or replacing queued tracks, and starting playback from a list or a radio,
 * plus a progress query.
 */
package de.melratix.androidapp.playerservice;

import com.google.common.collect.ImmutableList;

import domain.models.Track;
import domain.models.TracksContainer;

public interface PlayerController
{
    public void setShuffle(boolean shuffle);

    public void setRepeatMode(RepeatMode newMode);

    public void setCurrentTrack(int index);

    public void seekTo(int positionInSeconds);

    public void next();

    public void previous();

    public void play();

    public void addTracksNext(ImmutableList<Track> tracks);

    public void replaceTracks(ImmutableList<Track> tracks);

    public void playTracks(ImmutableList<Track> tracks, TracksContainer tracksContainer, int currentTrackIndex);

    /**
     * The radio variants take the starting Track itself, whereas playTracks takes an index into
     * the list.
     */
    public void playArtistRadioTracks(ImmutableList<Track> tracks, TracksContainer tracksContainer, Track currentTrack);

    public void playGenreRadioTracks(ImmutableList<Track> tracks, TracksContainer tracksContainer, Track currentTrack);

    public void addTracks(ImmutableList<Track> tracks);

    public PlaybackProgress getPlaybackProgress();
}

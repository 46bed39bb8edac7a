/*
 * Holds the queued tracks in a list and the current position in trackNavigator, an index source
 * wrapped in a repeat-mode decorator, where -1 means no current track. Every change to the list
 * updates the navigator's size and posts a PlaylistChangedEvent, and moves of the position post a
 * CurrentTrackChangedEvent. The last of each is kept so the @Produce methods can hand it to new
 * subscribers.
 */
package de.melratix.androidapp.playerservice;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Produce;

import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.playerservice.events.PlaylistChangedEvent;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.playerservice.impl.NextTrack;
import de.melratix.androidapp.playerservice.impl.NextTrackSource;
import de.melratix.androidapp.playerservice.impl.NormalNextTrack;
import de.melratix.androidapp.playerservice.impl.RepeatAllNextTrack;
import de.melratix.androidapp.playerservice.impl.RepeatNoneNextTrack;
import de.melratix.androidapp.playerservice.impl.RepeatOneNextTrack;
import de.melratix.androidapp.playerservice.impl.ShuffleNextTrack;

import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows about the current list of tracks that are waiting to be played and the current
 * position in it, and posts bus updates when either changes.
 */
@Singleton
public class CurrentPlaylist {
    private final List<Track> playlist = new ArrayList<Track>();
    /**
     * Starts in normal order with repeat off, the same chain setDefaultMode builds.
     */
    private NextTrack trackNavigator = new RepeatNoneNextTrack(new NormalNextTrack(0));
    /**
     * Passed along in every event; null until setTracksContainer is called.
     */
    private TracksContainer tracksContainer;
    private final Bus bus;
    @SuppressWarnings("FieldCanBeLocal")
    private PlaylistChangedEvent playlistChangedEvent;
    @SuppressWarnings("FieldCanBeLocal")
    private CurrentTrackChangedEvent currentTrackChangedEvent;

    @Inject public CurrentPlaylist(Bus bus) {
        this.bus = bus;
        this.bus.register(this);
    }

    /**
     * Appends at the end; if no track is current yet, the first becomes current, posting the track
     * event after the playlist event.
     */
    public void addTracks(List<Track> tracks) {
        playlist.addAll(tracks);
        trackNavigator.setPlaylistSize(playlist.size());
        notifyPlaylistChanged();
        if (trackNavigator.currentTrack() == -1) {
            setTrack(0);
        }
    }

    public void addTracksNext(List<Track> tracks) {
        // Inserts right after the current track, or at 0 into a list without one. E.g. [A,B,C]
        // at B plus [X] gives [A,B,X,C].
        playlist.addAll(Math.min(trackNavigator.currentTrack() + 1, playlist.size()), tracks);
        trackNavigator.setPlaylistSize(playlist.size());
        notifyPlaylistChanged();
        if (trackNavigator.currentTrack() == -1) {
            setTrack(0);
        }
    }

    public boolean tracksContainsCurrentTrack(List<Track> tracks) {
        return tracks.contains(getCurrentTrack());
    }

    public boolean isCurrentTrack(Track track) {
        // Compares by identity, unlike tracksContainsCurrentTrack, which uses equals through
        // contains.
        return track == getCurrentTrack();
    }

    public void replaceTracks(List<Track> replaceTracks) {
        if (playlist.size() > 0) {
            // The playing track stays current if indexOf finds an equal one in the new list;
            // gotoIndex then posts no track event, while a missing track makes position 0 current
            // with an event.
            Track currentPlayingTrack = playlist.get(trackNavigator.currentTrack());
            playlist.clear();
            playlist.addAll(replaceTracks);
            trackNavigator.setPlaylistSize(playlist.size());
            notifyPlaylistChanged();
            int posOfCurrentPlayingTrack = playlist.indexOf(currentPlayingTrack);
            if (posOfCurrentPlayingTrack != -1) {
                trackNavigator.gotoIndex(posOfCurrentPlayingTrack);
            } else {
                setTrack(0);
            }
        } else {
            // With nothing loaded this is the same as appending.
            addTracks(replaceTracks);
        }
    }

    public void setTracks(List<Track> tracks, int position) {
        playlist.clear();
        playlist.addAll(tracks);
        trackNavigator.setPlaylistSize(playlist.size());
        // The playlist event is posted before the track event, so subscribers see the new list
        // first.
        notifyPlaylistChanged();
        setTrack(position);
    }

    public Track getTrackAtPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return playlist.get(position);
    }

    public void setTrack(int position) {
        trackNavigator.gotoIndex(position);
        notifyCurrentTrackChanged();
    }

    public void setTracksContainer(TracksContainer tracksContainer) {
        this.tracksContainer = tracksContainer;
    }

    public boolean hasTrackToPlay() {
        return trackNavigator.currentTrack() != -1;
    }

    public Track getCurrentTrack() {
        // An empty list gives null instead of indexing.
        return playlist.size() > 0 ? playlist.get(trackNavigator.currentTrack()) : null;
    }

    public boolean skipToPrevious() {
        // When the navigator reports -1, one step in the other direction undoes the move, no event
        // is posted and the caller gets false.
        boolean skipped = trackNavigator.nextTrack(NextTrack.Direction.Backwards) != -1;
        if (!skipped) {
            trackNavigator.nextTrack(NextTrack.Direction.Forwards);
        } else {
            notifyCurrentTrackChanged();
        }
        return skipped;
    }

    public boolean skipToNext() {
        boolean skipped = trackNavigator.nextTrack(NextTrack.Direction.Forwards) != -1;
        if (!skipped) {
            trackNavigator.nextTrack(NextTrack.Direction.Backwards);
        } else {
            notifyCurrentTrackChanged();
        }
        return skipped;
    }

    public void setDefaultMode() {
        // Wraps the current navigator so the new chain starts from its state; shuffle and repeat
        // are dropped.
        this.trackNavigator = new RepeatNoneNextTrack(new NormalNextTrack(trackNavigator));
    }

    public void setMode(boolean shuffle, RepeatMode repeatMode) {
        NextTrackSource trackSource;
        if (shuffle) {
            trackSource = new ShuffleNextTrack(trackNavigator);
        } else {
            trackSource = new NormalNextTrack(trackNavigator);
        }
        // A repeatMode matching none of the three, including null, leaves the navigator and its
        // old shuffle setting unchanged.
        if (repeatMode == RepeatMode.REPEAT_OFF) {
            trackNavigator = new RepeatNoneNextTrack(trackSource);
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            trackNavigator = new RepeatAllNextTrack(trackSource);
        } else if (repeatMode == RepeatMode.REPEAT_ONE) {
            trackNavigator = new RepeatOneNextTrack(trackSource);
        }
    }

    private void notifyPlaylistChanged() {
        // A copy is posted, so later edits to the list do not reach subscribers through the event.
        playlistChangedEvent = new PlaylistChangedEvent(ImmutableList.copyOf(playlist), tracksContainer);
        bus.post(playlistChangedEvent);
    }

    public void notifyTrackPlayStarted(boolean userTriggered) {
        // Posts a fresh event each time; it is not kept for the producers.
        bus.post(new TrackPlayStartedEvent(getCurrentTrack(), tracksContainer, userTriggered));
    }

    private void notifyCurrentTrackChanged() {
        currentTrackChangedEvent = new CurrentTrackChangedEvent(tracksContainer, getCurrentTrack(), trackNavigator.currentTrack(), playlist.size());
        bus.post(currentTrackChangedEvent);
    }

    @Produce public PlaylistChangedEvent producePlaylist() {
        // Returns null until the first playlist change.
        return playlistChangedEvent;
    }

    @Produce public CurrentTrackChangedEvent produceCurrentTrackChanged() {
        return currentTrackChangedEvent;
    }
}

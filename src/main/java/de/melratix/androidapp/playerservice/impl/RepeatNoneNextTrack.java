/*
 * Pass-through NextTrack that adds nothing to its source, so stepping off either end of a
 * NormalNextTrack yields -1. It exposes the source only through NextTrack, which leaves out
 * gotoFirst and gotoLast.
 */
package de.melratix.androidapp.playerservice.impl;

public class RepeatNoneNextTrack implements NextTrack {

    private final NextTrackSource trackSource;

    public RepeatNoneNextTrack(NextTrackSource trackSource) {
        this.trackSource = trackSource;
    }

    @Override
    public int currentTrack() {
        return trackSource.currentTrack();
    }

    @Override
    public int nextTrack(Direction direction) {
        return trackSource.nextTrack(direction);
    }

    @Override
    public int gotoIndex(int index) {
        return trackSource.gotoIndex(index);
    }


    @Override
    public int getPlaylistSize() {
        return trackSource.getPlaylistSize();
    }

    @Override
    public int setPlaylistSize(int newPlaylistSize) {
        return trackSource.setPlaylistSize(newPlaylistSize);
    }
}

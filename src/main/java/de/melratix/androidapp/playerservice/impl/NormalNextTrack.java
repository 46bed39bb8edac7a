/*
 * Moves one index through a playlist without wrapping. -1 means before the start or nothing
 * selected, and an internal -2 means past the end. Forwards and Backwards steps, direct jumps and
 * playlist resizes all update the same field, and currentTrack reports both negatives as -1.
 * RepeatAllNextTrack and RepeatNoneNextTrack build their behavior on the values returned here.
 */
package de.melratix.androidapp.playerservice.impl;

public class NormalNextTrack implements NextTrackSource {

    private int playlistSize;
    /**
     * -1 means before the first track or none; -2 is set after stepping forward off the last track
     * and is kept so that Backwards returns to the last track.
     */
    private int currentTrackIndex = -1;

    public NormalNextTrack(int playlistSize) {
        this.playlistSize = playlistSize;
    }

    /**
     * Copies the size and position from another cursor. Because currentTrack reports -2 as -1, a
     * past-end position arrives here as -1.
     */
    public NormalNextTrack(NextTrack source) {
        this.playlistSize = source.getPlaylistSize();
        this.currentTrackIndex = source.currentTrack();
    }

    @Override
    public int currentTrack() {
        // Reports both -1 and -2 as -1.
        return (currentTrackIndex < 0 ? -1 : currentTrackIndex);
    }

    @Override
    public int nextTrack(Direction direction) {
        if (playlistSize == 0) {
            currentTrackIndex = -1;
        } else {
            switch (direction) {
                case Forwards:
                    // With size 3, Forwards goes -1, 0, 1, 2, then -2, and further Forwards calls
                    // stay at -2, which is reported as -1.
                    if (currentTrackIndex == playlistSize - 1) {
                        currentTrackIndex = -2;
                    } else if (currentTrackIndex != -2) {
                        currentTrackIndex++;
                    }
                    break;

                case Backwards:
                    // From -2 this goes to the last track; from 0 or -1 it goes to -1. With size 3
                    // the sequence is -2, 2, 1, 0, -1.
                    if (currentTrackIndex == -2) {
                        currentTrackIndex = playlistSize - 1;
                    } else if (currentTrackIndex <= 0) {
                        currentTrackIndex = -1;
                    } else {
                        currentTrackIndex--;
                    }
                    break;

                default:
                    throw new IllegalArgumentException(
                            "Unknown direction: " + direction);
            }
        }

        return currentTrack();
    }

    @Override
    public int gotoFirst() {
        // An empty playlist returns -1 but leaves the stored index unchanged.
        return playlistSize == 0 ? -1 : (currentTrackIndex = 0);
    }

    @Override
    public int gotoLast() {
        return playlistSize == 0 ? -1 : (currentTrackIndex = playlistSize - 1);
    }

    @Override
    public int gotoIndex(int index) {
        // An out-of-range index clears the position and returns -1 instead of throwing.
        if (playlistSize == 0 || (index < 0 || index > playlistSize - 1)) {
            return currentTrackIndex = -1;
        } else {
            currentTrackIndex = index;
            return currentTrackIndex;
        }
    }

    @Override
    public int setPlaylistSize(int newPlaylistSize) {
        // Shrinking below the current index clears it: index 4 with a new size of 3 gives -1. A
        // stored -2 is kept and returned as -2.
        if (currentTrackIndex >= newPlaylistSize) {
            currentTrackIndex = -1;
        }

        playlistSize = newPlaylistSize;

        return currentTrackIndex;
    }

    @Override
    public int getPlaylistSize() {
        return playlistSize;
    }

}

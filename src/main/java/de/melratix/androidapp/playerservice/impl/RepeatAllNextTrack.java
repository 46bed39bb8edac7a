/*
 * Wraps a NextTrackSource so that stepping off either end continues at the other end; every other
 * call passes straight through.
 */
package de.melratix.androidapp.playerservice.impl;

public class RepeatAllNextTrack implements NextTrack {

    private final NextTrackSource trackSource;

    public RepeatAllNextTrack(NextTrackSource trackSource) {
        this.trackSource = trackSource;
    }

    @Override
    public int currentTrack() {
        return trackSource.currentTrack();
    }

    @Override
    public int nextTrack(Direction direction) {
        int wrappedNext = trackSource.nextTrack(direction);

        // A -1 from the source means the step left the playlist. With size 3 at index 2, Forwards
        // gives -1, then gotoFirst gives 0. For an empty playlist, gotoFirst and gotoLast also
        // return -1.
        if (wrappedNext == -1) {
            switch (direction) {
                case Forwards:
                    wrappedNext = trackSource.gotoFirst();
                    break;
                case Backwards:
                    wrappedNext = trackSource.gotoLast();
                    break;

                default:
                    throw new IllegalArgumentException(
                            "Unknown direction: " + direction);
            }
        }

        return wrappedNext;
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

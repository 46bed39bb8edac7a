/*
 * Index cursor over a playlist; each move returns the new index, and NormalNextTrack uses -1 for
 * no current track.
 */
package de.melratix.androidapp.playerservice.impl;

public interface NextTrack {
    public enum Direction {
        Forwards,
        Backwards
    }

    public abstract int currentTrack();

    public abstract int nextTrack(Direction direction);

    public abstract int gotoIndex(int index);

    public int getPlaylistSize();

    public int setPlaylistSize(int newPlaylistSize);
}

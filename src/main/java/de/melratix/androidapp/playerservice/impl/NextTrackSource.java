/*
 * Adds jumps to either end, which RepeatAllNextTrack uses to wrap around.
 */
package de.melratix.androidapp.playerservice.impl;

public interface NextTrackSource extends NextTrack {
    public abstract int gotoFirst();

    public abstract int gotoLast();
}

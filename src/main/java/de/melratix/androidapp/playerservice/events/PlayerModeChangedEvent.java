/*
 * Carries the shuffle flag and the repeat mode together as one immutable value.
 */
package de.melratix.androidapp.playerservice.events;

import de.melratix.androidapp.playerservice.RepeatMode;

public class PlayerModeChangedEvent {
    public final boolean shuffle;
    public final RepeatMode repeatMode;

    public PlayerModeChangedEvent(boolean shuffle, RepeatMode repeatMode) {
        this.shuffle = shuffle;
        this.repeatMode = repeatMode;
    }
}

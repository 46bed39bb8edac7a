/*
 * Pairs a PlayerError with optional text details, stored as an immutable list.
 */
package de.melratix.androidapp.playerservice.events;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.playerservice.PlayerError;

public class PlayerErrorEvent {
    public final PlayerError type;
    public final ImmutableList<String> additionalInfo;

    public PlayerErrorEvent(PlayerError type, String... additionalInfo) {
        this.type = type;

        // A null varargs array becomes an empty list. Guava's copyOf throws if any element is
        // null.
        if (additionalInfo == null) {
            this.additionalInfo = ImmutableList.of();
        } else {
            this.additionalInfo = ImmutableList.copyOf(additionalInfo);
        }
    }
}

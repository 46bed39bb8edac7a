package de.melratix.androidapp.playerservice.events;

/**
 * Playback started (Play) or ended (Stop) at the given position in milliseconds.
 */
public class PlayTimeEvent {

    public enum PlayTimeType {
        Play,
        Stop
    }

    public final PlayTimeType type;
    public final int time;

    public PlayTimeEvent(PlayTimeType type, int time) {
        this.type = type;
        this.time = time;
    }
}

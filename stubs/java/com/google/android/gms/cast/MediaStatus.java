/*
 * Stand-in for MediaStatus of Google Play services cast, which no served package provides: the
 * state of a receiver's media player at one moment.
 */
package com.google.android.gms.cast;

public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PLAYING = 1;
    static final int PLAYER_STATE_PAUSED = 2;

    static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    static final int IDLE_REASON_INTERRUPTED = 2;

    private final int playerState;
    private final int idleReason;

    MediaStatus(int playerState, int idleReason) {
        this.playerState = playerState;
        this.idleReason = idleReason;
    }

    public int getPlayerState() {
        return playerState;
    }

    /** Why the player is idle; IDLE_REASON_NONE while it is not. */
    public int getIdleReason() {
        return idleReason;
    }
}

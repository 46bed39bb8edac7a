/*
 * Records one play of a track: its ids, time played, a chart flag, quality, state and whether it
 * was on demand or radio. Values are fixed at construction; equals and hashCode both use the same
 * seven fields, so instances behave as values in sets and maps.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import org.joda.time.DateTime;

public class TrackPlaying {

    /**
     * Each kind carries the integer code that the constructor matches the incoming type against.
     */
    public enum PlayType {
        OnDemand(11),
        RadioPlay(21);

        public final int code;

        private PlayType(final int code) {
            this.code = code;
        }
    }

    private final long id;
    private final long trackId;
    private final int timePlayed;
    private final boolean shouldChart;
    private final int quality;
    private final int state;
    private final PlayType playType;

    public TrackPlaying(final long _id,
                        final long _trackId,
                        final int _timePlayed,
                        final boolean _shouldChart,
                        final int _type,
                        final int _quality,
                        final int _state) {
        id = _id;
        trackId = _trackId;
        timePlayed = _timePlayed;
        shouldChart = _shouldChart;
        quality = _quality;
        state = _state;
        // Only code 11 maps to OnDemand; every other value, such as 21 or an unknown 99, becomes
        // RadioPlay.
        if (_type == PlayType.OnDemand.code) {
            playType = PlayType.OnDemand;
        } else {
            playType = PlayType.RadioPlay;
        }
    }

    public long getId() {
        return id;
    }

    public long getTrackId() {
        return trackId;
    }

    public int getTimePlayed() {
        return timePlayed;
    }

    public PlayType getPlayType() {
        return playType;
    }

    public boolean shouldChart() {
        return shouldChart;
    }

    public int getState() {
        return state;
    }

    /**
     * Builds a new DateTime at each call, so it returns the time of the call rather than a stored
     * play time, and two calls return different values; it plays no part in equals.
     */
    public DateTime getDate() {
        return new DateTime();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain TrackPlaying.
        if (o == null || getClass() != o.getClass()) return false;

        final TrackPlaying that = (TrackPlaying) o;

        return id == that.id
                && this.shouldChart == that.shouldChart
                && this.timePlayed == that.timePlayed
                && this.trackId == that.trackId
                && this.playType == that.playType
                && this.quality == that.quality
                && this.state == that.state;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, trackId, timePlayed, playType, shouldChart, quality, state);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("trackId", trackId)
                .add("timePlayed", timePlayed)
                .add("playType", playType)
                .add("quality", quality)
                .add("state", state)
                .add("shouldChart", shouldChart)
                .toString();
    }
}

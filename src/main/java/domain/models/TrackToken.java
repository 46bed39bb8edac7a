/*
 * Immutable playback authorization for one track, created only through factories that produce
 * either a playable token with an empty reason or a non-playable one with an empty token, empty
 * clip and a reason. Callers pass a TimeProvider to test expiry, so the current time stays
 * injectable.
 */
package domain.models;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import domain.util.TimeProvider;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class TrackToken implements Comparable<TrackToken> {
	/**
	 * Margin for willExpireSoon: a token counts as expiring soon within one minute of its
	 * expiration.
	 */
	private final static Minutes WILL_EXPIRE_SOON_THRESHOLD = Minutes.minutes(1);
	/**
	 * A refusal built from a TimeProvider expires two hours after that provider's current time,
	 * which bounds how long the refusal is kept.
	 */
	private final static Hours NOT_PLAYABLE_CACHE_TIME = Hours.hours(2);

	private final long trackId;
	private final String token;
	private final DateTime expiration;
	private final String notPlayableBecause;
    private final String cdnClip;

	public static TrackToken createPlayableToken(long trackId, String token, DateTime expiration, String cdnClip) {
		return new TrackToken(trackId, token, expiration, "", cdnClip);
	}

	public static TrackToken createNonPlayableToken(long trackId, String reason, TimeProvider timeProvider) {
		return new TrackToken(trackId, "", timeProvider.getTime().plus(NOT_PLAYABLE_CACHE_TIME), reason, "");
	}

	public static TrackToken createNonPlayableToken(long trackId, String reason, DateTime expiration) {
		return new TrackToken(trackId, "", expiration, reason, "");
	}

	/**
	 * Rejects a null token or reason with a NullPointerException, so both are always at least
	 * empty strings; the expiration and cdnClip are not checked.
	 */
	private TrackToken(long trackId, String token, DateTime expiration, String notPlayableBecause, String cdnClip) {
		if (notPlayableBecause == null) throw new NullPointerException("notPlayableBecause may not be null");
		if (token == null) throw new NullPointerException("token may not be null");

		this.trackId = trackId;
		this.token = token;
		this.expiration = expiration;
		this.notPlayableBecause = notPlayableBecause;
        this.cdnClip = cdnClip;
	}

	public boolean isExpired(TimeProvider timeProvider) {
		return timeProvider.getTime().isAfter(expiration);
	}

	/**
	 * Expiration at T with the current time at T minus 45 seconds gives true, since T plus 15
	 * seconds is after T, while isExpired still returns false.
	 */
	public boolean willExpireSoon(TimeProvider timeProvider) {
		return timeProvider.getTime().plus(WILL_EXPIRE_SOON_THRESHOLD).isAfter(expiration);
	}

	/**
	 * Playability depends only on the reason: an empty reason means playable, whatever the token
	 * or expiration.
	 */
	public boolean isPlayable() {
		return Strings.isNullOrEmpty(notPlayableBecause);
	}

	public long getTrackId() {
		return trackId;
	}

	public String getToken() {
		return token;
	}

	public DateTime getExpiration() {
		return expiration;
	}

	public String getNotPlayableBecause() {
		return notPlayableBecause;
	}

    public String getCdnClip() {
        return cdnClip;
    }

	/**
	 * Compares trackId, token, expiration and reason but ignores cdnClip, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TrackToken that = (TrackToken) o;

		return Objects.equal(expiration, that.expiration) && trackId == that.trackId
                && Objects.equal(notPlayableBecause, that.notPlayableBecause) && Objects.equal(token, that.token);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(trackId, token, expiration, notPlayableBecause);
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("trackId", trackId)
				.add("token", token)
				.add("expiration", expiration)
				.add("notPlayableBecause", notPlayableBecause)
				.toString();
	}

	/**
	 * Orders by trackId alone, so two different tokens for the same track compare as 0 though
	 * equals returns false.
	 */
	@Override
	public int compareTo(TrackToken trackToken)
	{
		return Longs.compare(trackId, trackToken.trackId);
	}
}

/*
 * Builds either a playable token or a non-playable one that carries a reason, depending on whether
 * notPlayableBecause is set. Validation requires exactly one of token and reason, and a time
 * provider whenever a reason is given.
 */
package domain.builders;

import domain.exceptions.BuilderException;
import domain.models.TrackToken;
import domain.util.TimeProvider;

import org.joda.time.DateTime;

public class TrackTokenBuilder extends AbstractBuilder<TrackToken> {

    private long trackId = 0;
    private String token = null;
    private String cdnClip = null;
    private DateTime expiration = null;
    private String notPlayableBecause = null;
    private TimeProvider timeProvider;

    public TrackToken build() throws BuilderException {
        performValidation();

        // A non-null reason selects the non-playable path, which ignores token, expiration and
        // cdnClip. The playable path passes expiration and cdnClip through unchecked, so they may
        // be null.
        if (notPlayableBecause != null) {
            return TrackToken.createNonPlayableToken(trackId, notPlayableBecause, timeProvider);
        }
        return TrackToken.createPlayableToken(trackId, token, expiration, cdnClip);
    }

    /**
     * Every field except timeProvider is cleared, so a provider set earlier stays on the builder.
     */
    public void reset() {
        trackId = 0;
        token = null;
        cdnClip = null;
        expiration = null;
        notPlayableBecause = null;
    }

    @Override
    protected String validate() {
        // Example: a token with no reason passes and gives a playable token. Neither set fails
        // with the token message, and both set fails with the only-one message.
        if (token == null && notPlayableBecause == null) {
            return "token must not be null";
        } else if (token != null && notPlayableBecause != null) {
            return "Only one of token or notPlayableBecause may be set";
        } else if (notPlayableBecause != null && timeProvider == null) {
            return "TimeProvider must be set if notPlayableBecause is set";
        }
        return null;
    }

    public TrackTokenBuilder trackId(long trackId) {
        this.trackId = trackId;
        return this;
    }

    public TrackTokenBuilder token(String token) {
        this.token = token;
        return this;
    }

    public TrackTokenBuilder expiration(DateTime expiration) {
        this.expiration = expiration;
        return this;
    }

    public TrackTokenBuilder cdnClip(String cdnClip) {
        this.cdnClip = cdnClip;
        return this;
    }

    public TrackTokenBuilder notPlayableBecause(String notPlayableBecause, TimeProvider timeProvider) {
        // A null provider is rejected before either field changes, so the builder is left as it
        // was.
        if (timeProvider == null) {
            throw new NullPointerException("timeProvider may not be null");
        }
        this.notPlayableBecause = notPlayableBecause;
        this.timeProvider = timeProvider;
        return this;
    }
}

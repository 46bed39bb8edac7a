/*
 * Immutable snapshot of a user session: its identifier, device or application string and uuid, a
 * refresh interval, last-update times with update intervals for playlists and favorites, Facebook
 * flags, and subscription type, name and expiry. Every value is set once in the constructor; some
 * are exposed through getters and others as public final fields. equals, hashCode and toString all
 * cover the same thirteen fields, so sessions built from equal values behave as one key in sets
 * and maps.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class CurrentSession {

    /**
     * A Joda Seconds period; like every reference field it may be null, which equals and hashCode
     * tolerate.
     */
    private final Seconds refreshCurrentInterval;

    private final String sessionIdentifier;

    private final String deviceOrApplication;

    /**
     * Paired with playlistsUpdateInterval; the session only holds both values and computes nothing
     * from them.
     */
    private final DateTime playlistsLastUpdated;

    private final Seconds playlistsUpdateInterval;

    /**
     * Paired with favoritesUpdateInterval in the same way.
     */
    private final DateTime favoritesLastUpdated;

    private final Seconds favoritesUpdateInterval;

    /**
     * facebookConnected, facebookScrobblingPermitted and uuid have no getter and are read directly
     * as public final fields.
     */
    public final boolean facebookConnected;

    public final boolean facebookScrobblingPermitted;

    public final DateTime subscriptionValidUntil;

    public final String uuid;

    public final String subscriptionType;

    public final String subscriptionName;

    /**
     * Stores each argument as given, with no null checks or copying; Joda DateTime and Seconds are
     * immutable, so the stored values cannot change afterwards.
     */
    public CurrentSession(Seconds _refreshCurrentInterval, String _sessionIdentifier, String _deviceOrApplication,
                          DateTime _playlistsLastUpdated, Seconds _playlistsUpdateInterval, DateTime _favoritesLastUpdated,
                          Seconds _favoritesUpdateInterval, boolean facebookConnected, boolean facebookScrobblingPermitted,
                          DateTime subscriptionValidUntil, String uuid, String _subscriptionType, String _subscriptionName) {
        this.refreshCurrentInterval = _refreshCurrentInterval;
        this.sessionIdentifier = _sessionIdentifier;
        this.deviceOrApplication = _deviceOrApplication;
        this.playlistsLastUpdated = _playlistsLastUpdated;
        this.playlistsUpdateInterval = _playlistsUpdateInterval;
        this.favoritesLastUpdated = _favoritesLastUpdated;
        this.favoritesUpdateInterval = _favoritesUpdateInterval;
        this.facebookConnected = facebookConnected;
        this.facebookScrobblingPermitted = facebookScrobblingPermitted;
        this.subscriptionValidUntil = subscriptionValidUntil;
        this.uuid = uuid;
        this.subscriptionType = _subscriptionType;
        this.subscriptionName = _subscriptionName;
    }

    public Seconds getRefreshCurrentInterval() {
        return refreshCurrentInterval;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public String getDeviceOrApplication() {
        return deviceOrApplication;
    }

    public DateTime getPlaylistsLastUpdated() {
        return playlistsLastUpdated;
    }

    public Seconds getPlaylistsUpdateInterval() {
        return playlistsUpdateInterval;
    }

    public DateTime getFavoritesLastUpdated() {
        return favoritesLastUpdated;
    }

    public Seconds getFavoritesUpdateInterval() {
        return favoritesUpdateInterval;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public DateTime getSubscriptionValidUntil() {
        return subscriptionValidUntil;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CurrentSession that = (CurrentSession) o;
        // Guava Objects.equal lets null fields match null, and the booleans compare with ==. Joda
        // DateTime equality also compares the chronology, so the same instant in two time zones
        // makes two sessions unequal.
        return Objects.equal(playlistsLastUpdated, that.playlistsLastUpdated)
                && Objects.equal(playlistsUpdateInterval, that.playlistsUpdateInterval)
                && Objects.equal(favoritesLastUpdated, that.favoritesLastUpdated)
                && Objects.equal(favoritesUpdateInterval, that.favoritesUpdateInterval)
                && Objects.equal(refreshCurrentInterval, that.refreshCurrentInterval)
                && Objects.equal(deviceOrApplication, that.deviceOrApplication)
                && Objects.equal(sessionIdentifier, that.sessionIdentifier)
                && facebookConnected == that.facebookConnected
                && facebookScrobblingPermitted == that.facebookScrobblingPermitted
                && Objects.equal(subscriptionValidUntil, that.subscriptionValidUntil)
                && Objects.equal(uuid, that.uuid)
                && Objects.equal(subscriptionType, that.subscriptionType)
                && Objects.equal(subscriptionName, that.subscriptionName);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares; their order differs from equals,
        // which does not affect consistency.
        return Objects.hashCode(
                refreshCurrentInterval,
                sessionIdentifier,
                deviceOrApplication,
                playlistsLastUpdated,
                favoritesLastUpdated,
                favoritesUpdateInterval,
                playlistsUpdateInterval,
                facebookConnected,
                facebookScrobblingPermitted,
                subscriptionValidUntil,
                uuid,
                subscriptionType,
                subscriptionName
        );
    }

    @Override
    public String toString() {
        // Lists every field, including the session identifier and uuid.
        return Objects.toStringHelper(this)
                .add("refreshCurrentInterval", refreshCurrentInterval)
                .add("sessionIdentifier", sessionIdentifier)
                .add("deviceOrApplication", deviceOrApplication)
                .add("playlistsLastUpdated", playlistsLastUpdated)
                .add("playlistsUpdateInterval", playlistsUpdateInterval)
                .add("favoritesLastUpdated", favoritesLastUpdated)
                .add("favoritesUpdateInterval", favoritesUpdateInterval)
                .add("facebookConnected", facebookConnected)
                .add("facebookScrobblingPermitted", facebookScrobblingPermitted)
                .add("subscriptionValidUntil", subscriptionValidUntil)
                .add("uuid", uuid)
                .add("subscriptionType", subscriptionType)
                .add("subscriptionName", subscriptionName)
                .toString();
    }
}

/*
 * Holds a signed-in user's session data: token, account details, subscription fields and a
 * non-empty list of cache servers handed out in turn. Identity rests on userHash alone, so equals
 * and hashCode ignore every other field, including the three that setters can change later
 * (validUntil, subscriptionType, subscriptionName).
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class User {
    private final String token;
    private final String username;
    private final String email;
    private DateTime validUntil;
    private final String deviceSession;
    private final ImmutableList<String> cacheServers;
    /**
     * Endless cycling iterator over cacheServers, shared by all callers of getACacheServer and
     * guarded by its own monitor.
     */
    private final Iterator<String> cacheServerIterator;
    private final String userHash;
    private final String partner;
    private String subscriptionType;
    private String subscriptionName;
    private final Boolean inTrial;
    private final String signupSource;

    public User(final String _token,
                final String _username,
                final String _email,
                final DateTime _validUntil,
                final List<String> _cacheServers,
                final String _deviceSession,
                final String _userHash,
                final String _partner,
                final String _subscriptionType,
                final String _subscriptionName,
                final Boolean inTrial,
                final String _signupSource) {
        Preconditions.checkNotNull(_cacheServers);
        // An empty list is rejected with IllegalArgumentException because a cycle over no elements
        // has no next value; a null list throws NullPointerException one line earlier.
        Preconditions.checkArgument(!_cacheServers.isEmpty());
        token = _token;
        username = _username;
        email = _email;
        validUntil = _validUntil;
        deviceSession = _deviceSession;
        // The list is copied, so later changes to the caller's list do not reach this user; a null
        // entry in it throws NullPointerException here.
        cacheServers = ImmutableList.copyOf(_cacheServers);
        cacheServerIterator = Iterators.cycle(cacheServers);
        userHash = _userHash;
        partner = _partner;
        subscriptionType = _subscriptionType;
        subscriptionName = _subscriptionName;
        this.inTrial = inTrial;
        this.signupSource = _signupSource;
    }

    public String getUsername() {
        // Lowercases on each call using the default locale; the stored value and toString keep the
        // original case.
        return username.toLowerCase();
    }

    public String getSignupSource() {
        return signupSource;
    }

    public String getEmail() {
        return email;
    }

    public DateTime getValidUntil() {
        return validUntil;
    }

    public String getToken() {
        return token;
    }

    public ImmutableList<String> getCacheServers() {
        return cacheServers;
    }

    /**
     * Round robin: with servers [a, b], successive calls return a, b, a, b. The lock makes
     * concurrent calls each take a distinct step, since the cycling iterator itself is not
     * synchronized.
     */
    public String getACacheServer() {
        synchronized (cacheServerIterator) {
            return cacheServerIterator.next();
        }
    }

    public String getDeviceSession() {
        return deviceSession;
    }

    public String getUserHash() {
        return userHash;
    }

    public String getPartner() {
        return partner;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public Boolean inTrial() {
        return inTrial;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .add("username", username)
                .add("email", email)
                .add("validUntil", validUntil)
                .add("cacheServers", cacheServers)
                .add("deviceSession", deviceSession)
                .add("userHash", userHash)
                .add("partner", partner)
                .add("subscriptionType", subscriptionType)
                .add("subscriptionName", subscriptionName)
                .add("inTrial", inTrial)
                .add("signupSource", signupSource)
                .toString();
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof User)) return false;
        final User that = (User) o;
        // A null userHash makes equals and hashCode throw NullPointerException; equals is final
        // and uses instanceof, so subclasses also compare by hash alone.
        return this.userHash.equals(that.userHash);
    }

    @Override
    public int hashCode() {
        return userHash.hashCode();
    }

    public void setSubscriptionValidUntil(final DateTime subscriptionValidUntil) {
        validUntil = subscriptionValidUntil;
    }

    public void setSubscriptionType(final String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setSubscriptionName(final String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }
}

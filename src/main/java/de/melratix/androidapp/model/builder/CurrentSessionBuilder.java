package de.melratix.androidapp.model.builder;

import de.melratix.androidapp.model.domain.CurrentSession;

import domain.builders.AbstractBuilder;
import domain.exceptions.BuilderException;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Builder for CurrentSession objects.
 * @see CurrentSession
 */
public class CurrentSessionBuilder extends AbstractBuilder<CurrentSession> {
	
	/**
	 * Every reference field below must be set before build. The two boolean flags are not checked
	 * and stay false unless set.
	 */
	private Seconds refreshCurrentInterval;
	private String sessionIdentifier;
	private String deviceOrApplication;
	private DateTime playlistsLastUpdated;
	private Seconds playlistsUpdateInterval;
	private DateTime favoritesLastUpdated;
	private Seconds favoritesUpdateInterval;
	private boolean facebookConnected;
	private boolean facebookScrobblingPermitted;
	private DateTime subscriptionValidUntil;
	private String uuid;
	private String subscriptionType;
	private String subscriptionName;

	/**
	 * Sets the recommend interval to refresh the current resource.
	 * @param refreshCurrentInterval The recommended refresh interval.
	 */
	public CurrentSessionBuilder refreshCurrentInterval(Seconds refreshCurrentInterval) {
		this.refreshCurrentInterval = refreshCurrentInterval;
		return this;
	}

	/**
	 * Sets the current session identifier
	 * @param sessionIdentifier The session identifier
	 */
	public CurrentSessionBuilder sessionIdentifier(String sessionIdentifier) {
		this.sessionIdentifier = sessionIdentifier;
		return this;
	}

	/**
	 * Sets the device or application.
	 * @param deviceOrApplication The device or application.
	 */
	public CurrentSessionBuilder deviceOrApplication(String deviceOrApplication) {
		this.deviceOrApplication = deviceOrApplication;
		return this;
	}

	/**
	 * Sets the last timestamp the playlist collection has changed.
	 * @param playlistsLastUpdated The timestamp.
	 */
	public CurrentSessionBuilder playlistsLastUpdated(DateTime playlistsLastUpdated) {
		this.playlistsLastUpdated = playlistsLastUpdated;
		return this;
	}

	/**
	 * Sets the playlist collection refresh interval.
	 * @param playlistsUpdateInterval The interval in seconds.
	 */
	public CurrentSessionBuilder playlistsUpdateInterval(Seconds playlistsUpdateInterval) {
		this.playlistsUpdateInterval = playlistsUpdateInterval;
		return this;
	}

	/**
	 * Sets the last timestamp the favorites collection has changed.
	 * @param favoritesLastUpdated The timestamp.
	 */
	public CurrentSessionBuilder favoritesLastUpdated(DateTime favoritesLastUpdated) {
		this.favoritesLastUpdated = favoritesLastUpdated;
		return this;
	}
	
	/**
	 * Sets the favorites update interval.
	 * @param favoritesUpdateInterval The interval.
	 */
	public CurrentSessionBuilder favoritesUpdateInterval(Seconds favoritesUpdateInterval) {
		this.favoritesUpdateInterval = favoritesUpdateInterval;
		return this;
	}
	
	/**
	 * Sets whether the session is connected with Facebook.
	 * @param facebookConnected <code>true</code> if connected with Facebook, otherwise <code>false</code>
	 */
	public CurrentSessionBuilder facebookConnected(boolean facebookConnected) {
		this.facebookConnected = facebookConnected;
		return this;
	}

	/**
	 * Sets whether Facebook scrobbling is permitted or not.
	 * @param facebookScrobblingPermitted <code>true</code> to permit scrobbling
	 */
	public CurrentSessionBuilder facebookScrobblingPermitted(boolean facebookScrobblingPermitted) {
		this.facebookScrobblingPermitted = facebookScrobblingPermitted;
		return this;
	}

	/**
	 * Sets the subscription valid until date time.
	 * @param subscriptionValidUntil The date.
	 */
	public CurrentSessionBuilder subscriptionValidUntil(DateTime subscriptionValidUntil) {
		this.subscriptionValidUntil = subscriptionValidUntil;
		return this;
	}

	/**
	 * Sets the users identifying unique identifier.
	 * @param uuid The UUID
	 */
	public CurrentSessionBuilder uuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	/**
	 * Sets the subscription type.
	 * @param subscriptionType The subscription type string.
	 */
	public CurrentSessionBuilder subscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
		return this;
	}

	/**
	 * Sets the subscription name.
	 * @param subscriptionName The subscription name string.
	 */
	public CurrentSessionBuilder subscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
		return this;
	}

	/**
	 * Validation runs before the constructor call, and BuilderException is the only checked
	 * failure build declares. Several arguments share a type (Seconds, DateTime, String), so
	 * swapping two of them here would still compile and must match the CurrentSession
	 * constructor's order.
	 */
	public CurrentSession build() throws BuilderException {
		this.performValidation();
		return new CurrentSession(refreshCurrentInterval, sessionIdentifier,
				deviceOrApplication, playlistsLastUpdated, playlistsUpdateInterval,
				favoritesLastUpdated, favoritesUpdateInterval, facebookConnected,
				facebookScrobblingPermitted, subscriptionValidUntil, uuid,
				subscriptionType, subscriptionName);
	}

	/**
	 * Returns the message for the first null field, or null when every required field is set. The
	 * check order is sessionIdentifier, deviceOrApplication, refreshCurrentInterval, then the rest
	 * as declared, so with several fields missing the message names only the first. Only null is
	 * rejected: empty strings and zero-second intervals pass.
	 */
	@Override
	protected String validate() {
		if(this.sessionIdentifier == null) return "sessionIdentifier must not be null";
		if(this.deviceOrApplication == null) return "deviceOrApplication must not be null";
		if(this.refreshCurrentInterval == null) return "refreshCurrentInterval must not be null";
		if(this.playlistsLastUpdated == null) return "playlistsLastUpdated must not be null";
		if(this.playlistsUpdateInterval == null) return "playlistsUpdateInterval must not be null";
		if(this.favoritesLastUpdated == null) return "favoritesLastUpdated must not be null";
		if(this.favoritesUpdateInterval == null) return "favoritesUpdateInterval must not be null";
		if(this.subscriptionValidUntil == null) return "subscriptionValidUntil must not be null";
		if(this.uuid == null) return "uuid must not be null";
		if(this.subscriptionType == null) return "subscriptionType must not be null";
		return this.subscriptionName == null ? "subscriptionName must not be null" : null;
	}

}

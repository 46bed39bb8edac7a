package de.melratix.androidapp.model.builder;

import de.melratix.androidapp.model.domain.User;

import domain.builders.AbstractBuilder;
import domain.exceptions.BuilderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Builder to build user objects.
 * @see User
 * @see domain.builders.AbstractBuilder
 */
public class UserBuilder extends AbstractBuilder<User> {

	/** The list of attached cache servers. */
	private final List<String> cacheServers = new ArrayList<String>();
	
	private String token;
	private String username;
	private DateTime validUntil;
	private String email;
	private String deviceSession;
	private String userHash;
	private String partner;
	private String subscriptionType;
	private String subscriptionName;
	private Boolean inTrial;
	private String signupSource;

	/**
	 * Validation runs first. The builder's own cacheServers list instance is passed to the
	 * constructor. This builder has no reset, so servers added here remain for every later build
	 * on the same instance.
	 */
	public User build() throws BuilderException {
		this.performValidation();
		return new User(this.token, this.username, 
				this.email, this.validUntil, 
				this.cacheServers, this.deviceSession, 
				this.userHash, this.partner, 
				this.subscriptionType, this.subscriptionName, 
				this.inTrial, this.signupSource);
	}

	/**
	 * Sets the token of the new user.
	 * @param token The new token.
	 */
	public UserBuilder token(String token) {
		this.token = token;
		return this;
	}

	/**
	 * Sets the username of the new user.
	 * @param username The new username.
	 */
	public UserBuilder username(String username) {
		this.username = username;
		return this;
	}

	/**
	 * Sets the valid until date time.
	 * @param validUntil The valid until date time.
	 */
	public UserBuilder validUntil(DateTime validUntil) {
		this.validUntil = validUntil;
		return this;
	}

	/**
	 * Sets the user's email address.
	 * @param email The email address.
	 */
	public UserBuilder email(String email) {
		this.email = email;
		return this;
	}

	/**
	 * Sets the user's device session token.
	 * @param deviceSession The device session token.
	 */
	public UserBuilder deviceSession(String deviceSession) {
		this.deviceSession = deviceSession;
		return this;
	}

	/**
	 * Adds a <code>String</code> of comma separated cache servers to the {@code cacheServers} list.
	 * @param cacheServers The <code>String</code> of cache servers.
	 */
	public UserBuilder addCacheServers(String cacheServers) {
		// A null argument is ignored. Entries are appended across calls, never replaced,
		// deduplicated or trimmed, so "a, b" adds "a" and " b". String.split drops trailing empty
		// strings, so ",," adds nothing. An empty string "" adds one empty entry, which is enough
		// to pass the non-empty check in validate.
		if(cacheServers != null) {
			String[] split = cacheServers.split(",");
			this.cacheServers.addAll(Arrays.asList(split));
		}
		return this;
	}

	/**
	 * Sets the user's user hash.
	 * @param userHash The user hash.
	 */
	public UserBuilder userHash(String userHash) {
		this.userHash = userHash;
		return this;
	}

	/**
	 * The user's partner.
	 * @param partner The partner string.
	 */
	public UserBuilder partner(String partner) {
		this.partner = partner;
		return this;
	}

	/**
	 * Sets the user's subscription type.
	 * @param subscriptionType The subscription type.
	 */
	public UserBuilder subscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
		return this;
	}

	/**
	 * Sets the user's subscription name.
	 * @param subscriptionName The subscription name.
	 */
	public UserBuilder subscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
		return this;
	}

	/**
	 * Sets whether the user is in a trial period.
	 * @param inTrial The in trial flag.
	 */
	public UserBuilder inTrial(Boolean inTrial) {
		this.inTrial = inTrial;
		return this;
	}

	/**
	 * Sets the user's signup source.
	 * @param signupSource The signup source.
	 */
	public UserBuilder signupSource(String signupSource) {
		this.signupSource = signupSource;
		return this;
	}

	/**
	 * Returns the message for the first failing check, or null when all pass. subscriptionName,
	 * inTrial and signupSource are optional. inTrial is a Boolean and may stay null.
	 */
	@Override
	protected String validate() {
		if(this.token == null) return "token must not be null";
		if(this.username == null) return "username must not be null";
		if(this.email == null) return "email must not be null";
		if(this.validUntil == null) return "validUntil must not be null";
		if(this.deviceSession == null) return "deviceSession must not be null";
		if(this.cacheServers.isEmpty()) return "cacheServers must not be empty";
		if(this.userHash == null) return "userHash must not be null";
		if(this.partner == null) return "partner must not be null";
		if(this.subscriptionType == null) return "subscriptionType must not be null";
		return null;
	}

}

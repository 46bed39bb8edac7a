package stubs.server;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;

/**
 * Test-only settings of the API-server stand-in, kept among the tests (not reachable over HTTP, and
 * not part of the stand-in): the one way to give an account a subscription, the version and
 * track length answers that some tests need, and a restart that keeps the server's state.
 */
public final class ApiServerTestHooks {
	private ApiServerTestHooks() {
	}

	/**
	 * Gives a user a subscription that ends at validUntil (the app's date format, e.g.
	 * 2099-12-31T23:59:59+00:00) with the given subscription_type.
	 */
	public static void setSubscription(ApiServer server, String username, String validUntil, String subscriptionType) {
		synchronized (server.service) {
			MusicService.User user = server.service.users.get(username.toLowerCase());
			user.validUntil = OffsetDateTime.parse(validUntil, MusicService.DATE);
			user.subscriptionType = subscriptionType;
		}
	}

	/** The app version the version check holds as newest and as oldest allowed. */
	public static void setVersion(ApiServer server, String latest, String minimum) {
		synchronized (server.service) {
			server.service.version.put("latest", latest);
			server.service.version.put("minimum", minimum);
		}
	}

	/** Starts the stopped server again, with the accounts, sessions and music it had (a network that comes back). */
	public static void restart(ApiServer server, int port, int securePort) throws IOException {
		MusicService kept = server.service;
		server.start(port, -1, securePort);
		server.service = kept;
	}

	/** A catalogue track's length in seconds, as its track answers give it. */
	public static void setTrackLength(ApiServer server, long track, int seconds) {
		synchronized (server.service) {
			server.service.tracks.get(track).put("length", seconds);
		}
	}

	/** Adds an artist with no albums and no similar artists: a radio for it answers no tracks. */
	public static void addArtist(ApiServer server, long id, String name) {
		synchronized (server.service) {
			server.service.artists.put(id, new HashMap<String, Object>(Collections.singletonMap("name", name)));
		}
	}
}

/*
 * Wraps another Analytics and drops every call while offline mode is active. The flag starts false
 * and is updated from OfflineModeChangedEvent on the bus, so initialize must register the instance
 * before offline changes are seen.
 */
package de.melratix.androidapp.util;

import android.content.Context;

import com.squareup.otto.Subscribe;

import dependencies.Dependencies;

import events.Bus;
import events.OfflineModeChangedEvent;

import java.util.Map;

public class OfflineModeAwareAnalytics implements Analytics, Dependencies.Component {

	private final Context applicationContext;
	private final Analytics analytics;

	/**
	 * Read by each forwarding method and written only by the bus handler.
	 */
	private boolean offlineModeActive;

	public OfflineModeAwareAnalytics(final Context applicationContext, final Analytics analytics) {
		this.applicationContext = applicationContext;
		this.analytics = analytics;
	}

	@Override
	public void initialize(final Dependencies dependencies) {
		dependencies.get(Bus.class).register(this);
	}

	@Override
	public void shutdown(final Dependencies dependencies) {
		dependencies.get(Bus.class).unregister(this);
	}

	@Subscribe
	public void onOfflineModeChanged(final OfflineModeChangedEvent event) {
		offlineModeActive = event.active;

		// Entering offline mode ends the wrapped session with the application context; leaving it
		// only clears the flag and starts no session.
		if (offlineModeActive) {
			analytics.onEndSession(applicationContext);
		}
	}

	public void onStartSession(final Context context) {
		if (!offlineModeActive) {
			analytics.onStartSession(context);
		}
	}

	public void onEndSession(final Context context) {
		if (!offlineModeActive) {
			analytics.onEndSession(context);
		}
	}

	public void logEvent(final String eventId, final Map<String, String> parameters) {
		if (!offlineModeActive) {
			analytics.logEvent(eventId, parameters);
		}
	}

	public void onError(final String errorId, final String message, final String errorClass){
		if (!offlineModeActive) {
			analytics.onError(errorId, message, errorClass);
		}
	}


}

/*
 * Forwards each Analytics call unchanged to Flurry's static agent and passes the stored API key
 * when a session starts.
 */
package de.melratix.androidapp.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public final class FlurryAnalytics implements Analytics {

	private final String apiKey;

	public FlurryAnalytics(String apiKey) {
		this.apiKey = apiKey;
		// Flurry's own log output is switched off as soon as an instance is built.
		FlurryAgent.setLogEnabled(false);
	}

	@Override
	public void onStartSession(Context context) {
		FlurryAgent.onStartSession(context, apiKey);
	}

	@Override
	public void onEndSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void logEvent(String eventId, Map<String, String> parameters) {
		FlurryAgent.logEvent(eventId, parameters);
	}

	@Override
	public void onError(String errorId, String message, String errorClass) {
		FlurryAgent.onError(errorId, message, errorClass);
	}
}

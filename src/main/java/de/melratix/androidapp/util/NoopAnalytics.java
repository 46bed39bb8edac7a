/*
 * Implements Analytics with each method left empty, so session starts and ends, logged events and
 * reported errors are all accepted and dropped.
 */
package de.melratix.androidapp.util;

import android.content.Context;

import java.util.Map;

/**
 * Analytics that records nothing.
 */
public final class NoopAnalytics implements Analytics {

	@Override
	public void onStartSession(Context context) {
	}

	@Override
	public void onEndSession(Context context) {
	}

	@Override
	public void logEvent(String eventId, Map<String, String> parameters) {
	}

	@Override
	public void onError(String errorId, String message, String errorClass) {
	}
}

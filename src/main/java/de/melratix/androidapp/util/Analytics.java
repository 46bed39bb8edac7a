/*
 * Sink for analytics sessions, named events with string parameters, and error reports.
 */
package de.melratix.androidapp.util;

import android.content.Context;

import java.util.Map;

public interface Analytics {
	void onStartSession(Context context);
	void onEndSession(Context context);
	void logEvent(String eventId, Map<String, String> parameters);
	void onError(String errorId, String message, String errorClass);
}

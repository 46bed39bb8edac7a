/*
 * Stand-in for FlurryAgent of the Flurry analytics SDK, which no served package provides. Sends
 * nothing anywhere: sessions and events are kept on this machine, written to the log (tag
 * "FlurryAgent"), verbose unless the SDK's logging is enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void onStartSession(Context context, String apiKey) {
        log("Session started in " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("Session ended in " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("Event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("Error " + errorId + ": " + message + " (" + errorClass + ")");
    }

    private static void log(String message) {
        Log.println(logEnabled ? Log.INFO : Log.VERBOSE, TAG, message);
    }
}

/*
 * Stand-in for Tracker of Google Play services analytics, which no served package provides. A hit
 * is not sent: it is only written to the log (tag "Tracker", verbose) with the tracking id and the
 * screen name set on this tracker.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        final Map<String, String> fields = new HashMap<String, String>(hit);
        fields.put("trackingId", trackingId);
        if (screenName != null) {
            fields.put("screenName", screenName);
        }
        fields.put("advertisingIdCollection", String.valueOf(advertisingIdCollection));
        Log.v(TAG, "Hit kept on this machine: " + fields);
    }
}

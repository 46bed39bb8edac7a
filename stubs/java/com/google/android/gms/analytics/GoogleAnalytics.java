/*
 * Stand-in for GoogleAnalytics of Google Play services analytics, which no served package provides.
 * Sends nothing anywhere: it hands out Trackers whose hits stay on this machine (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

/*
 * Stand-in for Crashlytics of the Crashlytics SDK, which no served package provides. It sends no
 * crash report anywhere; its core only keeps the user details that the app gives it.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        synchronized (Crashlytics.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    /** The first Crashlytics made, the one the app hands to Fabric. */
    public static synchronized Crashlytics getInstance() {
        return instance;
    }
}

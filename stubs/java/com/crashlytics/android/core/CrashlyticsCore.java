/*
 * Stand-in for CrashlyticsCore of the Crashlytics SDK, which no served package provides: it takes
 * the user details set on it and keeps and sends nothing.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public void setUserName(String userName) {
    }

    public void setUserEmail(String userEmail) {
    }
}

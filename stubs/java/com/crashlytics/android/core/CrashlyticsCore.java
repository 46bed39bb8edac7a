/*
 * Stand-in for CrashlyticsCore of the Crashlytics SDK, which no served package provides: it keeps
 * the user details set on it and sends nothing.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private String userName;
    private String userEmail;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}

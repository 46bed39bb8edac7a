/*
 * Stand-in for ApplicationMetadata of Google Play services cast, which no served package provides:
 * what a launched receiver application tells of itself.
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        return "ApplicationMetadata(" + applicationId + ")";
    }
}

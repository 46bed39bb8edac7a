/*
 * Stand-in for ConnectionResult of Google Play services, which no served package provides: what a
 * failed GoogleApiClient connection reports. The stand-in connection on this machine does not
 * fail, so none is made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}

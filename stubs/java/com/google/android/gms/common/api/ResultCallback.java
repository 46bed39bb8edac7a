/*
 * Stand-in for ResultCallback of Google Play services, which no served package provides.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

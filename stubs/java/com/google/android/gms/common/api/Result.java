/*
 * Stand-in for Result of Google Play services, which no served package provides: the outcome of a
 * call, with its Status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

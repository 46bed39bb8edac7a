/*
 * Stand-in for Api of Google Play services, which no served package provides: names an API that a
 * GoogleApiClient is built with, together with options of type O.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in for Kit of the Fabric SDK (io.fabric.sdk.android), which no served package provides: a
 * part that Fabric starts, here only Crashlytics.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}

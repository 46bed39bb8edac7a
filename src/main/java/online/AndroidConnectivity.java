/*
 * Tracks whether the device is online and posts sticky ONLINE or OFFLINE events when that changes.
 * initialize registers this object for connectivity broadcasts, and shutdown releases it. Each
 * broadcast refreshes the cached state at once and schedules run 1250 ms later through scheduling,
 * where the state is read again and published. isOnline answers from the cache and queries the
 * platform only while no state is known yet.
 */
package online;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import dependencies.Dependencies;

import events.Events;

import misc.Platform;
import misc.Scheduling;

public class AndroidConnectivity implements Dependencies.Component, Runnable, Platform.Receiver, Connectivity {
    private final Platform platform;

    private final Scheduling scheduling;

    private final Events events;

    /**
     * Null until isOnline or a broadcast first reads the network.
     */
    private Boolean lastKnownOnlineState;

    /**
     * Null until the first event is posted, so the first run always posts one.
     */
    private Boolean lastReportedOnlineState;

    public AndroidConnectivity(
            final Platform platform,
            final Scheduling scheduling,
            final Events events) {
        this.platform = platform;
        this.scheduling = scheduling;
        this.events = events;
    }

    public void initialize(Dependencies dependencies) {
        attachToConnectivityChange();
    }

    private void attachToConnectivityChange() {
        final IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        platform.registerReceiver(connectivityChangeFilter, this);
    }

    public void shutdown(Dependencies dependencies) {
        platform.unregisterReceiver(this);
    }

    public boolean isOnline() {
        if (lastKnownOnlineState == null) {
            updateOnlineState();
        }
        return lastKnownOnlineState;
    }

    private void updateOnlineState() {
        lastKnownOnlineState = isConnected();
    }

    private boolean isConnected() {
        final Platform.NetworkState networkState = platform.getActiveNetworkState();
        return networkState.isConnected();
    }

    @Override
    public boolean isUsingMobileData() {
        // Not cached: every call reads the active network afresh.
        final Platform.NetworkState networkState = platform.getActiveNetworkState();
        return networkState.isUsingMobileData();
    }

    @Override
    public void onReceive(final Intent intent) {
        updateOnlineState();
        // Broadcasts arriving within the delay each schedule a run; notifyUpdatedOnlineState drops
        // repeats, so only changes reach events.
        scheduling.scheduleOnMainThread(1250, this);
    }

    public void run() {
        updateOnlineState();
        notifyUpdatedOnlineState();
    }

    private void notifyUpdatedOnlineState() {
        if (lastReportedOnlineState == null || !lastReportedOnlineState.equals(lastKnownOnlineState)) {
            lastReportedOnlineState = lastKnownOnlineState;
            events.postSticky(lastKnownOnlineState ? ONLINE : OFFLINE);
        }
    }
}

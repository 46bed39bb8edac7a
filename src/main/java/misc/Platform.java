/*
 * Abstracts the Android calls the app needs: package and intent lookups, broadcast registration
 * keyed by Receiver, and queries on the active network.
 */
package misc;

import android.content.Intent;
import android.content.IntentFilter;

public interface Platform {
    boolean isAppInstalled(String packageName);

    Intent getLaunchIntentForApplication(final String packageName);

    Intent getViewIntentForUrl(final String url);

    void registerReceiver(final IntentFilter intentFilter, final Receiver receiver);

    void unregisterReceiver(final Receiver receiver);

    NetworkState getActiveNetworkState();

    /**
     * Callback that is handed only the broadcast intent, without the Android context.
     */
    interface Receiver {
        void onReceive(Intent intent);
    }

    public interface NetworkState {
        boolean isConnected();

        boolean isUsingMobileData();
    }
}

/*
 * Adapts an Android Context to the Platform interface, so package lookups, launch and view
 * intents, broadcast registration and network queries all go through the stored context. Each
 * caller Receiver is wrapped in an Android BroadcastReceiver and recorded in broadcastReceiverMap.
 * That record lets unregisterReceiver find the wrapper later and lets shutdown release every
 * wrapper still registered. initialize does nothing, so the component works as soon as it is
 * constructed.
 */
package misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import dependencies.Dependencies;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidPlatform implements Dependencies.Component, Platform {
    private final Context context;

    /**
     * Holds at most one wrapper per Receiver; an entry lives from registerReceiver until
     * unregisterReceiver removes it.
     */
    private final Map<Receiver, BroadcastReceiver> broadcastReceiverMap = new HashMap<Receiver, BroadcastReceiver>();

    public AndroidPlatform(Context context) {
        this.context = context;
    }

    @Override
    public void initialize(Dependencies dependencies) {
    }

    @Override
    public void shutdown(Dependencies dependencies) {
        // The keys are copied first because unregisterReceiver removes entries from the map, which
        // would break iteration over the live key set.
        Set<Receiver> receivers = new HashSet<Receiver>(broadcastReceiverMap.keySet());

        for (Receiver receiver : receivers) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean isAppInstalled(final String packageName) {
        boolean installed = false;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                // The returned installer name is ignored: only whether the call throws decides the
                // result, and a missing PackageManager also yields false.
                pm.getInstallerPackageName(packageName);
                installed = true;
            } catch (IllegalArgumentException e) {
                installed = false;
            } catch (Throwable t) {
                installed = false;
            }
        }
        return installed;
    }

    @Override
    public Intent getLaunchIntentForApplication(final String packageName) {
        Intent intent = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Null when the package has no launch activity; that null, or any exception thrown
            // here, comes back as null.
            intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
        } catch (Throwable t) {
            intent = null;
        }
        return intent;
    }

    @Override
    public Intent getViewIntentForUrl(final String url) {
        // Uri.parse does not validate the text, and no check is made that any app can handle the
        // intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Override
    public void registerReceiver(final IntentFilter intentFilter, final Receiver receiver) {
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                receiver.onReceive(intent);
            }
        };
        // remembered so that unregisterReceiver and shutdown can release it
        final BroadcastReceiver previous = broadcastReceiverMap.put(receiver, broadcastReceiver);
        // Registering the same Receiver again releases the older wrapper, so one Receiver never
        // gets each broadcast twice.
        if (previous != null) {
            context.unregisterReceiver(previous);
        }
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void unregisterReceiver(final Receiver receiver) {
        final BroadcastReceiver broadcastReceiver = broadcastReceiverMap.get(receiver);
        // An unknown or already released Receiver is a no-op.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiverMap.remove(receiver);
        }
    }

    public NetworkState getActiveNetworkState() {
        // Each method reads the active network when it is called, so the returned object reflects
        // later network changes rather than a snapshot.
        return new NetworkState() {
            public boolean isConnected() {
                final ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }

            public boolean isUsingMobileData() {
                final ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
                // True whenever the active network is mobile, even if it is not yet connected.
                return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        };
    }
}

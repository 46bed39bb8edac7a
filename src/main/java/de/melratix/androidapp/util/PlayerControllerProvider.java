/*
 * Binds an activity to the player service and hands out the controller the service returns.
 * onResume starts the service, so it keeps running after unbinding, and then binds to it. onPause
 * undoes the binding. The controller is null until Android calls onServiceConnected, and again
 * after onPause or a lost connection.
 */
package de.melratix.androidapp.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerService;

public class PlayerControllerProvider {

    private PlayerController mBoundService;
    private boolean mIsBound;
    /**
     * Holds bindService's result and decides whether onPause has anything to unbind.
     */
    private boolean mBindRequested;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            try {
                // Expects the binder to be PlayerService.LocalBinder; any other binder type throws
                // ClassCastException, which this catch does not handle.
                mBoundService = ((PlayerService.LocalBinder) service).getService();
            }
            catch (final NullPointerException ignored) {
                /**
                 * Swallowed; mBoundService keeps its previous value.
                 */
            }

            // Set whether or not the controller was obtained above.
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the connection drops, such as when the service process dies;
            // the binding itself stays until unbindService.
            mBoundService = null;
            mIsBound = false;
        }
    };

    public void onPause(final Activity activity) {
        if (null == activity) {
            throw new IllegalStateException("Activity must first be attached");
        }
        // Unbinds whenever a bind was requested, even before onServiceConnected has run.
        // Both fields are cleared, so getPlayerController returns null until the next connection.
        if (mBindRequested) {
            activity.unbindService(mConnection);
            mBindRequested = false;
            mIsBound = false;
            mBoundService = null;
        }
    }

    public void onResume(final Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity must first be attached");
        }
        final Intent playerIntent = new Intent(activity, PlayerService.class);
        activity.startService(playerIntent);
        mBindRequested = activity.bindService(playerIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBound() {
        return mIsBound;
    }

    public PlayerController getPlayerController() {
        return mBoundService;
    }
}

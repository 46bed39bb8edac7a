/*
 * On every broadcast it receives, this receiver first runs the sidebar's temporary-playlist sync
 * with its injected managers, databases, connectivity, settings and API. Then, only when the
 * action is a connectivity change, it starts each service class in the injected list so those
 * services can react to the new network state.
 */
package de.melratix.androidapp.connectivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.util.DaggerBroadcastReceiver;
import de.melratix.androidapp.view.activity.SidebarActivity;

import events.Bus;

import javax.inject.Inject;
import javax.inject.Named;

import online.Connectivity;

import settings.UiSettings;

@Deprecated
public class ConnectivityBroadcastReceiver extends DaggerBroadcastReceiver {
    /**
     * Service classes to start on a connectivity change; each one is started through an explicit
     * Intent that names the class.
     */
    @Named("ConnectivityListeningServices")
    @Inject
    ImmutableList<Class> connectivityListeningServices;
    @Inject MyMusicManager myMusicManager;
    @Inject MyMusicDb myMusicDb;
    @Inject Bus bus;
    @Inject
    Connectivity connectivity;
    @Inject
    UiSettings uiSettings;
    @Inject
    MelratixApi api;
    @Inject
    AuthenticationManager authenticationManager;
    @Inject DownloadDb downloadDb;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        // Runs for every received action and before the action check, not only on connectivity
        // changes.
        SidebarActivity.SyncTempPlaylists(bus,myMusicManager,downloadDb, connectivity, uiSettings,api, authenticationManager, myMusicDb);
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Calling startService on a service that is already running delivers another
            // onStartCommand to it, so a running service is told again instead of being created a
            // second time.
            for(Class service : connectivityListeningServices)
                context.startService(new Intent(context, service));
        }
    }
}

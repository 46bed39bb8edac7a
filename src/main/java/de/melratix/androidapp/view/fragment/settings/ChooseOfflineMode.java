/*
 * A checkbox that switches offline mode through UiSettings, with its starting state taken from the
 * offline_mode argument rather than a stored key. The music manager, download and music databases,
 * connectivity, API and authentication objects are held only to be passed to
 * SidebarActivity.UpdateDatabase when offline mode is left. Entering offline mode does nothing
 * beyond flipping the setting.
 */
package de.melratix.androidapp.view.fragment.settings;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.preferences.CheckBoxPreference;

import events.Bus;

import online.Connectivity;

import settings.UiSettings;

class ChooseOfflineMode extends CheckBoxPreference {
    private UiSettings uiSettings;
    private Bus bus;
    private MyMusicManager myMusicManager;
    private DownloadDb downloadDb;
    private Connectivity connectivity;
    private MelratixApi api;
    private AuthenticationManager authenticationManager;
    private MyMusicDb myMusicDb;

    public ChooseOfflineMode(UserSettingsFragment context, boolean offline_mode, UiSettings uiSettings, Bus bus, MyMusicManager myMusicManager, DownloadDb downloadDb, Connectivity connectivity, MelratixApi api, AuthenticationManager authenticationManager, MyMusicDb myMusicDb) {

        super(
                context.getString(R.string.offline_mode_pref_title),
                context.getString(R.string.offline_mode_pref_summary),
                null,
                offline_mode);

        this.uiSettings = uiSettings;
        this.bus = bus;
        this.myMusicManager = myMusicManager;
        this.downloadDb = downloadDb;
        this.connectivity = connectivity;
        this.api = api;
        this.authenticationManager = authenticationManager;
        this.myMusicDb = myMusicDb;

    }

    @Override
    protected void checkChanged(boolean newValue) {
        if (newValue) {
            uiSettings.activateOfflineMode();
        } else {
            uiSettings.deactivateOfflineMode();
            // Only the unchecked branch refreshes the database, and it runs after
            // deactivateOfflineMode, so the refresh starts with offline mode already switched off.
            SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);

        }
    }

}

/*
 * Shows the app's settings as a list of preference rows built from injected services, the current
 * user and stored preferences. loadList reads the values it needs (version, user, storage medium,
 * UI mode flags) and rebuilds the row list, and onActivityCreated and reload wrap that list in a
 * PreferenceAdapter. Between onStart and onStop the fragment listens for shared-preference changes
 * and rebinds any row whose preference name matches the changed key. Because onResume calls
 * reload, the rows are rebuilt each time the screen returns to the foreground.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.util.Branding;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.StorageUtils;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.preferences.Preference;
import de.melratix.androidapp.view.preferences.PreferenceAdapter;
import de.melratix.androidapp.webserver.CachingTracksManager;

import events.Bus;

import java.util.ArrayList;

import javax.inject.Inject;

import online.Connectivity;

import org.joda.time.DateTime;

import settings.UiSettings;

import storage.Storage;

public class UserSettingsFragment extends MelratixListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Inject
    MelratixApi api;

    @Inject
    AuthenticationManager authenticationManager;

    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    MelratixApi melratixApi;

    @Inject
    Storage storage;

    @Inject
    DownloadDb downloadDb;

    @Inject
    MyMusicDb myMusicDb;

    @Inject
    Bus bus;

    @Inject
    MyMusicManager myMusicManager;

    @Inject
    Connectivity connectivity;

    @Inject
    CachingTracksManager cachingTracksManager;

    @Inject
    UiSettings uiSettings;

    /**
     * Rows in display order; change handling looks rows up by index, so positions here must match
     * adapter positions.
     */
    private ArrayList<Preference> preferences;


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart so no change callbacks arrive while the fragment
        // is stopped.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.settings);
        // Rows hold values read once when built, so rebuilding here picks up changes made while
        // the screen was away.
        reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the rows before onActivityCreated needs them for the adapter; onResume's reload
        // runs later, so on first show the list is built twice.
        loadList();
    }


    public void loadList() {
        PackageInfo packageInfo = getPackageInfo();
        // For example versionName 2.1 and versionCode 57 give "2.1 (57)"; the fallback package
        // info gives "v0 (0)".
        String versionText = String.format("%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        User u = authenticationManager.getUser();
        // With no logged-in user a placeholder user is used, so the username, branding and
        // feedback reads below have a non-null user.
        if (u == null)
            u = new User("", "", "", DateTime.now(), ImmutableList.of(), "", "", "", "", "",null,"");

        String userName = getString(R.string.logged_in_as, u.getUsername());
        Branding branding = Branding.getBranding(u.getPartner());
        String feedbackMail = getString(branding.getFeedbackEmailResourceId());
        int storageMedium = sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.Internal.getValue());
        boolean hasExternalCard = StorageUtils.isExternalStorageAvailable(getMelratixBaseActivity());
        // True when the stored medium is none or external; passed to the storage location row.
        boolean noneOrExternal = storageMedium == Preferences.StorageMedium.None.getValue() || storageMedium == Preferences.StorageMedium.External.getValue();
        boolean supportsStorageSwitching = StorageUtils.supportsStorageSwitching(getMelratixBaseActivity());
        boolean isOffline = uiSettings.isOfflineModeActive();
        boolean isBackground = uiSettings.isBackgroundModeActive();
        boolean isFullscreen = uiSettings.isFullscreenModeActive();
        String externalSDCardText = getString(R.string.user_external_storage);

        // Without an external card the stored medium is forced back to internal and a toast is
        // shown; this runs on every build of the list, so each resume repeats the toast.
        if(!hasExternalCard){
            sharedPreferences.edit().putInt("storage_medium", Preferences.StorageMedium.Internal.getValue()).apply();
            Toast.makeText(getActivity(), getString(R.string.error_no_external_storage), Toast.LENGTH_LONG).show();
        }

        preferences = new ArrayList<Preference>();
        preferences.add(new ShowAccountDetails(getMelratixBaseActivity(), userName));
        preferences.add(new ChooseOfflineMode(this, isOffline,
                uiSettings, bus, myMusicManager, downloadDb, connectivity, api,
                authenticationManager, myMusicDb));
        preferences.add(new ChooseBackgroundMode(this, isBackground,
                uiSettings));
        preferences.add(new ChooseMobileDownloadMode(this));
        preferences.add(new ChooseStreamQuality(this));
        preferences.add(new ChooseDownloadQuality(this));
        // The fullscreen row exists only on API 21 and later, so positions of the rows after it
        // differ by one between older and newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            preferences.add(new ToggleFullscreenMode(this,isFullscreen,
                    uiSettings,getActivity()));
        }
        preferences.add(new ChooseStorageLocation(getMelratixBaseActivity(), sharedPreferences,
                externalSDCardText, noneOrExternal, supportsStorageSwitching));
        preferences.add(new ClearSpaceUsed(this, cachingTracksManager, bus, myMusicManager, downloadDb));
        preferences.add(new ClearCachedStreams(this, cachingTracksManager, bus, myMusicManager, downloadDb));
        preferences.add(new DeviceManagement(this, api));
        preferences.add(new SendFeedback(this, feedbackMail, u));
        preferences.add(new ShowAbout(this, versionText));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setListAdapter(new PreferenceAdapter(inflater,
                this.sharedPreferences,
                preferences));
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String s) {
        // Rows whose preference name equals the changed key are rebound; Objects.equal also
        // matches a null key with a null name.
        for (int i = 0; i < preferences.size(); i++) {
            Preference pref = preferences.get(i);
            if (Objects.equal(s, pref.getPrefName())) {
                // The view for the row's position is fetched from the adapter with no view to
                // reuse, then bound by the row itself.
                View view = getListAdapter().getView(i, (View) null, getListView());
                pref.bindView(view);
            }
        }
    }

    private PackageInfo getPackageInfo() {
        PackageInfo pi;

        try {
            pi = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationInfo().packageName, PackageManager.GET_META_DATA);
        } catch (Throwable ex) {
            pi = new PackageInfo();
            pi.versionCode = 0;
            pi.versionName = "v0";
        }

        return pi;
    }

    public void reload() {
        loadList();
        // A new adapter is set so the list shows the rows just rebuilt rather than the previous
        // list.
        this.setListAdapter(new PreferenceAdapter(LayoutInflater.from(getActivity()), sharedPreferences, preferences));
    }
}

package de.melratix.androidapp.view.fragment.settings;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.preferences.CheckBoxPreference;

/**
 * There is no checkChanged override here, so toggling adds no handling of its own. Unset, the box
 * is unchecked, as the download manager and service read the key.
 */
class ChooseMobileDownloadMode extends CheckBoxPreference {

    private UserSettingsFragment userSettingsFragment;

    public ChooseMobileDownloadMode(UserSettingsFragment context) {
        super(context.getString(R.string.mobile_download_pref_title),
                context.getString(R.string.mobile_download_pref_summary),
                "allow_3g_downloads",
                false);

        this.userSettingsFragment = context;
    }
}

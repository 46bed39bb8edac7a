/*
 * A checkbox for high-quality downloads that keeps the boolean high_track_download in the
 * fragment's shared preferences. The value is read once at construction, is false when unset, and
 * is rewritten on every toggle.
 */
package de.melratix.androidapp.view.fragment.settings;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.preferences.CheckBoxPreference;

class ChooseDownloadQuality extends CheckBoxPreference {
    private UserSettingsFragment userSettingsFragment;

    public ChooseDownloadQuality(UserSettingsFragment context) {
        super(context.getString(R.string.download_high_mode),
                context.getString(R.string.download_high_mode_summary),
                "high_track_download",
                context.sharedPreferences.getBoolean("high_track_download", false));

        this.userSettingsFragment = context;
    }

    @Override
    protected void checkChanged(boolean newValue) {
        // commit writes the value synchronously before returning.
        userSettingsFragment.sharedPreferences.edit().putBoolean("high_track_download", newValue).commit();
    }
}

/*
 * A checkbox for high-quality streaming that keeps the boolean high_track_stream in the fragment's
 * shared preferences. The value is read once at construction, is false when unset, and is
 * rewritten on every toggle.
 */
package de.melratix.androidapp.view.fragment.settings;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.preferences.CheckBoxPreference;

class ChooseStreamQuality extends CheckBoxPreference {
    private UserSettingsFragment userSettingsFragment;

    public ChooseStreamQuality(UserSettingsFragment context) {
        super(context.getString(R.string.stream_high_mode),
                context.getString(R.string.stream_high_mode_summary),
                "high_track_stream",
                context.sharedPreferences.getBoolean("high_track_stream", false));

        this.userSettingsFragment = context;
    }

    @Override
    protected void checkChanged(boolean newValue) {
        // commit writes the value synchronously before returning.
        userSettingsFragment.sharedPreferences.edit().putBoolean("high_track_stream", newValue).commit();
    }
}

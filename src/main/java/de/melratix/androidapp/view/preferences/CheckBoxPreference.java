/*
 * A check-box row that uses the compound-button base with the check box layout and view id.
 */
package de.melratix.androidapp.view.preferences;

import com.solo.v2.android.R;

public class CheckBoxPreference extends CompoundButtonPreference {
    public CheckBoxPreference(String title, String description, String prefName, boolean defaultOn) {
        super(title, description, prefName, R.layout.preference_widget_checkbox, R.id.checkbox, defaultOn);
    }

    public CheckBoxPreference(String title, String description, String prefName, boolean defaultOn, boolean enabledSate) {
        super(title, description, prefName, R.layout.preference_widget_checkbox, R.id.checkbox, defaultOn);
        // Stored before any view is bound, so bindView applies it and skips the change listener
        // when false.
        setEnabled(enabledSate);
    }
}

package de.melratix.androidapp.view.preferences;

import android.view.View;

/**
 * A preference entry, which only shows a text in its details area. There can also be no details shown.
 * 
 */
public class InformationPreference extends Preference {
    public InformationPreference(final String title, final String description) {
        // A widget layout id of 0 makes PreferenceAdapter hide the widget frame and never call
        // bindView.
        super(title, description, null, 0);
    }

    @Override
    public void bindView(final View view) {
        // Actually, there is nothing to do here.
    }
}

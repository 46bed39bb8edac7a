/*
 * Base for settings rows. It holds the title, summary, preference key and widget layout that
 * PreferenceAdapter renders, plus the SharedPreferences the adapter sets before bindView.
 * Subclasses fill the inflated widget in bindView and may save booleans under their key.
 */
package de.melratix.androidapp.view.preferences;

import android.content.SharedPreferences;
import android.view.View;

import com.google.common.base.Preconditions;

/**
 * Base class for preference entries.
 */
@Deprecated
public abstract class Preference {
    private final String title;
    private final String summary;
    /**
     * Zero means the row has no widget, and the adapter then hides the widget frame.
     */
    private final int widgetLayoutId;
    private final String prefName;

    protected SharedPreferences preferences;

    public Preference(final String title, final String summary,
                      final String prefName, final int widgetLayoutId) {
        this.title = title;
        this.summary = summary;
        this.prefName = prefName;
        this.widgetLayoutId = widgetLayoutId;
    }

    public abstract void bindView(View view);

    public void setPreferences(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getWidgetLayoutId() {
        return widgetLayoutId;
    }

    public String getPrefName() {
        return prefName;
    }

    protected void persistBoolean(final boolean newValue) {
        Preconditions.checkState(preferences != null, "Must call setPreferences first");
        // commit writes synchronously, and the value is stored under prefName. The compound-button
        // caller checks that prefName is not null before calling.
        preferences.edit().putBoolean(prefName, newValue).commit();
    }
}

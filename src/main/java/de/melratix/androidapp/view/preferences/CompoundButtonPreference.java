/*
 * Binds a two-state button to a boolean preference. bindView shows the stored value, or the
 * default when no preference name is set, and every user toggle is saved and then passed to
 * checkChanged. When a name is set, the adapter must call setPreferences before binding, because
 * the stored value is read there.
 */
package de.melratix.androidapp.view.preferences;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A settings entry with a text label on its left and a check box at its right.
 */
@SuppressWarnings("WeakerAccess")
class CompoundButtonPreference extends Preference {
    private final int widgetWidgetId;
    private final boolean defaultValue;
    private CompoundButton mButton;
    private boolean enabled = true;

    /**
     * Set by setValue to swallow one change callback. It is cleared either by the listener or
     * right after setChecked.
     */
    private boolean mSkipCheckedChangeEvent = false;

    protected CompoundButtonPreference(final String title, final String description,
                                       final String prefName, final int widgetLayoutId,
                                       final int widgetWidgetId, final boolean defaultValue) {
        super(title, description, prefName, widgetLayoutId);

        this.widgetWidgetId = widgetWidgetId;
        this.defaultValue = defaultValue;
    }

    @Override
    public final void bindView(final View view) {
        mButton = (CompoundButton) view.findViewById(widgetWidgetId);
        boolean initValue = defaultValue;
        if (getPrefName() != null) {
            initValue = preferences.getBoolean(getPrefName(), defaultValue);
        }
        mButton.setChecked(initValue);
        mButton.setEnabled(enabled);

        // A button that is disabled at bind time never gets a listener. Later setValue calls on it
        // neither save the value nor reach checkChanged.
        if (enabled) {
            mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (getPrefName() != null) {
                        // Saving happens even when the callback is skipped, so setValue with skip
                        // true still stores the new value.
                        persistBoolean(isChecked);
                    }
                    if (!mSkipCheckedChangeEvent) {
                        checkChanged(isChecked);
                    } else {
                        mSkipCheckedChangeEvent = false;
                    }
                }
            });
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (mButton != null) {
            mButton.setEnabled(enabled);
        }
    }

    protected void checkChanged(boolean newState) {
        // Intentionally left blank.
    }

    /**
     * sets the newValue as the new value for the checkbox
     *
     * @param skipCheckChangedEvent if true, on Checked Changed Event will not be fired for this change
     */
    protected void setValue(boolean newValue, boolean skipCheckChangedEvent) {
        if (skipCheckChangedEvent) {
            mSkipCheckedChangeEvent = true;
        }
        mButton.setChecked(newValue);
        mSkipCheckedChangeEvent = false;
    }
}

/*
 * A settings checkbox for background downloads that passes each toggle to the shared UiSettings.
 * It has no preference key, so its starting state comes from the backgroundMode argument.
 */
package de.melratix.androidapp.view.fragment.settings;

import de.melratix.androidapp.view.preferences.CheckBoxPreference;

import settings.UiSettings;

class ChooseBackgroundMode extends CheckBoxPreference {

    private UiSettings uiSettings;

    public ChooseBackgroundMode(UserSettingsFragment context, boolean backgroundMode, UiSettings uiSettings) {
        super("Background Downloads", "Allows downloads to continue whilst the app is in the background", null, backgroundMode);
        this.uiSettings = uiSettings;
    }


    @Override
    protected void checkChanged(boolean newValue) {
        // Checking turns background mode on and unchecking turns it off; nothing is written here
        // directly.
        if (newValue) {
            uiSettings.activateBackgroundMode();
        } else {
            uiSettings.deactivateBackgroundMode();
        }
    }


}

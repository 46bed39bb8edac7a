/*
 * Provides the fullscreen checkbox in settings: each change of the box is saved in the UI settings
 * and applied at once to the activity window's system UI flags.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.app.Activity;
import android.view.View;

import de.melratix.androidapp.view.preferences.CheckBoxPreference;

import settings.UiSettings;

class ToggleFullscreenMode extends CheckBoxPreference {

    private settings.UiSettings uiSettings;
    private Activity activity;

    public ToggleFullscreenMode(UserSettingsFragment userSettingsFragment, boolean isEnabled, settings.UiSettings uiSettings, Activity activity) {
        super("Fullscreen Mode",
                "Allows the application to be displayed in Fullscreen", null, isEnabled);
        this.uiSettings=uiSettings;
        this.activity=activity;
    }

    @Override
    protected void checkChanged(boolean isChecked) {
        if(isChecked){
            uiSettings.activateFullscreenMode();
            // Checking hides the status and navigation bars; the sticky immersive flag lets a
            // swipe show them briefly without leaving the mode.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }else{
            uiSettings.deactivateFullscreenMode();
            // The visible flag clears the flags set above, bringing both bars back.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}

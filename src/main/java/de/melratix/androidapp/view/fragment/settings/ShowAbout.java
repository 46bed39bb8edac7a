/*
 * Builds the settings row that shows the app version text and, on a click of its button, swaps the
 * activity's fragment container for the licenses fragment. The click listener reads the activity
 * from the owning settings fragment only when clicked, so that fragment must still be attached to
 * an activity at that moment.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.fragment.LicensesFragment;
import de.melratix.androidapp.view.preferences.ButtonPreference;

class ShowAbout extends ButtonPreference {

    private UserSettingsFragment userSettingsFragment;

    public ShowAbout(final UserSettingsFragment userSettingsFragment, String info) {

        super(
                userSettingsFragment.getString(R.string.version),
                info,
                userSettingsFragment.getString(R.string.about),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String fragmentClassName = LicensesFragment.class.getName();
                        FragmentActivity activity = userSettingsFragment.getActivity();
                        Fragment frag = Fragment.instantiate(activity, fragmentClassName);
                        // Replacing with a back-stack entry named after the class lets the back
                        // button return to the settings list; the four animations cover enter,
                        // exit, pop-enter and pop-exit.
                        activity.getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.fragment_container, frag)
                                .addToBackStack(fragmentClassName)
                                .commit();
                    }
                }
        );
        this.userSettingsFragment=userSettingsFragment;
    }
}

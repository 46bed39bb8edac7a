/*
 * Builds the account row of the settings list: the account title, the logged-in text and a
 * settings icon, with a click that opens the account details fragment.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.fragment.AccountDetailsFragment;
import de.melratix.androidapp.view.preferences.ImageButtonPreference;

class ShowAccountDetails extends ImageButtonPreference {
    public ShowAccountDetails(final FragmentActivity contextActivity, String userName) {
        super(contextActivity.getString(R.string.account), userName,
                R.drawable.settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String fragmentClassName = AccountDetailsFragment.class.getName();
                        // The activity passed at construction is captured by the listener and used
                        // at click time both to instantiate the fragment and to run the
                        // transaction; the back-stack entry named after the class lets back return
                        // to settings.
                        Fragment frag = Fragment.instantiate(contextActivity, fragmentClassName);
                        contextActivity.getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.fragment_container, frag)
                                .addToBackStack(fragmentClassName)
                                .commit();
                    }
                });
    }
}

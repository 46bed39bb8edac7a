/*
 * Builds the account screen as a list of preference rows, and reports a screen view to Google
 * Analytics once the host activity is ready. Three button rows each swap the activity's fragment
 * container for another fragment, with slide animations and a back-stack entry. A fourth row asks
 * for confirmation, sends a logout event and then logs out through the injected
 * AuthenticationManager. A last read-only row shows the user's valid-until date, formatted with
 * the class's date formatter. Both injected fields must be set before onActivityCreated runs,
 * because the whole list is built there.
 */
package de.melratix.androidapp.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.preferences.ButtonPreference;
import de.melratix.androidapp.view.preferences.InformationPreference;
import de.melratix.androidapp.view.preferences.Preference;
import de.melratix.androidapp.view.preferences.PreferenceAdapter;

import java.util.ArrayList;

import javax.inject.Inject;

import main.Main;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class AccountDetailsFragment extends MelratixListFragment {

    @Inject
    AuthenticationManager authenticationManager;
    @Inject SharedPreferences sharedPreferences;

    /**
     * Prints the month as short text in the default locale, then a space, the day of month without
     * zero padding, a comma and space, and the year padded to four digits. The 7th prints its day
     * as 7, not 07.
     */
    private final DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
            .appendMonthOfYearShortText()
            .appendLiteral(' ')
            .appendDayOfMonth(1)
            .appendLiteral(", ")
            .appendYear(4, 4)
            .toFormatter();

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.account);
    }

    /**
     * Initialize the list.
     *
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Make sure we can track where the user visits this part of the app using Google Analytics.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        // A new tracker is created on every call with the configured ID. Advertising ID collection
        // is turned on only when the flag equals exactly 1.
        Tracker t = ga.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Account Details");
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
        	t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        
        // The user and its valid-until value are dereferenced without checks, so the manager must
        // already hold a user with a non-null expiry date at this point.
        final User user = authenticationManager.getUser();
        user.getEmail();
        final String validUntil = user.getValidUntil().toString(dateTimeFormatter);

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An anonymous ArrayList subclass fills itself in its instance initializer, so the order
        // of the add calls is the order of the rows on screen.
        final ArrayList<Preference> preferences = new ArrayList<Preference>() {
            {
            	add(new ButtonPreference(getString(R.string.user_profile), null,
                        getString(R.string.update), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Fragment.instantiate creates the target from its class name through its
                    	// no-argument constructor. replace removes whatever is in
                    	// fragment_container. The back-stack entry, named after the class, lets
                    	// Back return to this list, playing slide_in_left and slide_out_right.
                    	String fragmentClassName = MyProfileFragment.class.getName();
                        final FragmentActivity activity = getMelratixBaseActivity();
                        final Fragment frag = Fragment.instantiate(activity, fragmentClassName);
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                        R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.fragment_container, frag)
                                .addToBackStack(fragmentClassName)
                                .commit();
                    }
                }));
                // Same navigation as the row above, but it pushes the privacy fragment.
                add(new ButtonPreference(getString(R.string.user_privacy), null,
                                getString(R.string.update), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String fragmentClassName = MyPrivacyFragment.class.getName();
                                final FragmentActivity activity = getMelratixBaseActivity();
                                final Fragment frag = Fragment.instantiate(activity, fragmentClassName);
                                activity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                                R.anim.slide_in_left, R.anim.slide_out_right)
                                        .replace(R.id.fragment_container, frag)
                                        .addToBackStack(fragmentClassName)
                                        .commit();
                            }
                        }));

                // Same navigation again, pushing the password fragment; only the button label
                // differs, using the reset string.
                add(new ButtonPreference(getString(R.string.user_password), null,
                        getString(R.string.reset), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	String fragmentClassName = ChangePasswordFragment.class.getName();
                        final FragmentActivity activity = getMelratixBaseActivity();
                        final Fragment frag = Fragment.instantiate(activity, fragmentClassName);
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                        R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.fragment_container, frag)
                                .addToBackStack(fragmentClassName)
                                .commit();
                    }
                }));

                add(new ButtonPreference(getString(R.string.change_user), null,
                        getString(R.string.logout), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// A tap only opens a confirmation dialog; nothing is logged out until its
                    	// positive button is pressed.
                    	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.logout));
                        builder.setMessage(getString(R.string.logout_request));
                        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            	// Track the logout click using Google Analytics.
                                GoogleAnalytics ga = GoogleAnalytics.getInstance(getActivity());
                                Tracker t = ga.newTracker(Main.GoogleAnalyticsID);
                                if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
                                	t.enableAdvertisingIdCollection(true);
                                t.send(new HitBuilders.EventBuilder()
		                                .setCategory("Event")
		                                .setAction("Button Click")
		                                .setLabel("Logout")
		                                .build());
                            	// Logout runs after the event hit is sent. The negative handler
                            	// below is empty, so Cancel only closes the dialog, which
                            	// AlertDialog buttons do on their own.
                            	authenticationManager.logout();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.create().show();
                    }
                }));
                // validUntil was formatted once, when the list was built, so this row stays the
                // same until onActivityCreated runs again.
                add(new InformationPreference(getString(R.string.valid_until), validUntil));
            }
        };

        // The adapter gets the injected SharedPreferences together with the rows, and each run of
        // onActivityCreated installs a fresh adapter.
        setListAdapter(new PreferenceAdapter(inflater, sharedPreferences, preferences));
    }
}

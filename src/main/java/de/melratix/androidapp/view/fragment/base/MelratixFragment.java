/*
 * Subclasses read the profile they work on from a bundle through setCurrentProfile, and reach the
 * host through getMelratixBaseActivity.
 */
package de.melratix.androidapp.view.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.util.FontUtils;

import events.Bus;

import javax.inject.Inject;

/**
 * Base fragment: it injects dependencies in onCreate and receives bus events only between onStart
 * and onStop. It logs an analytics event each start and attaches only to MelratixBaseActivity2.
 */
public class MelratixFragment extends Fragment {
    @Inject
    protected static Bus bus;

    @SuppressWarnings("UnusedDeclaration")
    protected CurrentProfile currentProfile;

    @Inject
    protected Analytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector) this.getActivity().getApplication()).inject(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors onStart.
        bus.unregister(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        bus.register(this);
        this.analytics.logEvent("Fragment", ImmutableMap.of("which", this.getAnalyticsName()));

    }

    protected void setCurrentProfile(Bundle bundle) {
        // currentProfile stays null until a subclass calls this.
        this.currentProfile = CurrentProfile.getCurrentProfileFromBundle(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            FontUtils.setRobotoFont(this.getActivity(), view);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails fast, so the cast in getMelratixBaseActivity holds for any attached fragment.
        if (!(activity instanceof MelratixBaseActivity2)) throw new IllegalStateException(String.format("%s can only be attached to MelratixBaseActivity, not %s.", this.getClass().getSimpleName(), activity.getClass().getSimpleName()));
        super.onAttach(activity);
    }

    // keep the user-visible hint in step with the menu visibility
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.setUserVisibleHint(visible);
    }

    protected MelratixBaseActivity2 getMelratixBaseActivity() {
        // The cast holds because of the onAttach check; when detached, the result is null.
        return ((MelratixBaseActivity2) this.getActivity());
    }

    protected String getAnalyticsName() {
        // Subclasses may override this to log a fixed name.
        return this.getClass().getSimpleName();
    }
}

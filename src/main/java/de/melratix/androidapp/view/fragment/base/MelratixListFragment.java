/*
 * Base list fragment that inflates list_frag and keeps its ListView in listView once the view
 * exists. It injects dependencies, listens on the bus while started and logs analytics, like the
 * other base fragments. The layout inflation and onActivityCreated are each retried once, after
 * the image cache is told it ran out of memory. The retry sits outside the try, so a second
 * failure propagates to the caller. currentProfile is filled only when a subclass calls
 * setCurrentProfile.
 */
package de.melratix.androidapp.view.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.collect.ImmutableMap;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.util.FontUtils;

import events.Bus;

import images.Images;

import javax.inject.Inject;

import main.Main;

public abstract class MelratixListFragment extends ListFragment {

    /**
     * Set in onViewCreated; the drag-sort subclass declares a field with the same name that hides
     * this one.
     */
    protected ListView listView;
    protected CurrentProfile currentProfile;

    @Inject
    protected Bus bus;

    @Inject
    protected Analytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector) this.getActivity().getApplication()).inject(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors registration in onStart.
        this.bus.unregister(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.bus.register(this);
        // Logs once per start under getAnalyticsName.
        this.analytics.logEvent("Fragment", ImmutableMap.of("which", this.getAnalyticsName()));

    }

    @Override
    public void onAttach(Activity activity) {
        // Fails fast, so the cast in getMelratixBaseActivity holds for any attached fragment.
        if (!(activity instanceof MelratixBaseActivity2)) throw new IllegalStateException(String.format("%s can only be attached to MelratixBaseActivity, not %s.", this.getClass().getSimpleName(), activity.getClass().getSimpleName()));
        super.onAttach(activity);
    }

    protected void setCurrentProfile(Bundle currentProfile) {
        this.currentProfile = CurrentProfile.getCurrentProfileFromBundle(currentProfile);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            // Catching Throwable also catches OutOfMemoryError, which extends Error rather than
            // Exception.
            super.onActivityCreated(savedInstanceState);
        } catch (Throwable oom) {
            // report the failure to the image cache and try once more
            Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        try {
            v = inflater.inflate(R.layout.list_frag, container, false);
        } catch (Throwable oom) {
            // report the failure to the image cache and try once more
            Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
            v = inflater.inflate(R.layout.list_frag, container, false);
        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // ListFragment requires the list to carry android.R.id.list, so list_frag must provide it.
        this.listView = (ListView) v.findViewById(android.R.id.list);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            FontUtils.setRobotoFont(this.getActivity(), v);
        }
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
        // Subclasses may override this to log a fixed name instead of the class's simple name.
        return this.getClass().getSimpleName();
    }
}

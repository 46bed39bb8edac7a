/*
 * Base class for the app's dialogs. Dependencies are injected from the application in onCreate,
 * and the dialog listens on the event bus and logs an analytics event only while it is started.
 * Subclasses supply content through onMelratixCreateView, because onCreateView is final here. show
 * and hideDialogs both use the class's full name as the fragment tag, so a dialog added by show
 * can later be removed by class. onAttach rejects any host that is not a MelratixBaseActivity2.
 */
package de.melratix.androidapp.view.fragment.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.util.FontUtils;

import events.Bus;

import javax.inject.Inject;

public abstract class MelratixDialogFragment extends DialogFragment {

    @Inject
    protected Bus bus;

    @Inject
    protected Analytics analytics;

    public static void hideDialogs(MelratixBaseActivity2 activity, Class<? extends MelratixDialogFragment> klass) {
        // The tag is the one show uses, so this finds the dialog that show added for this class;
        // if none is present, nothing happens.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(klass.getName());

        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bus and analytics stay null until this runs, and the cast requires the application to
        // implement Injector.
        super.onCreate(savedInstanceState);
        ((Injector) getActivity().getApplication()).inject(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors registration in onStart, so bus events arrive
        // only while the dialog is started.
        this.bus.unregister(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.bus.register(this);
        // Logs once per start, so each reshow after a stop logs again, under getAnalyticsName.
        this.analytics.logEvent("Fragment", ImmutableMap.of("which", this.getAnalyticsName()));

    }

    /**
     * Final so that subclasses supply their view through onMelratixCreateView. The dialog is set up
     * here because a window feature must be requested before content is set, and DialogFragment
     * sets the content after this returns.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, so this assumes the
        // fragment was added through show.
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return this.onMelratixCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Roboto font is applied by hand only below Honeycomb.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            FontUtils.setRobotoFont(this.getActivity(), view);
        }
    }

    protected View onMelratixCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass that does not override this gets a dialog with no content view.
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails fast, so the cast in getMelratixBaseActivity holds for any attached dialog.
        if (!(activity instanceof MelratixBaseActivity2)) throw new IllegalStateException(String.format("%s can only be attached to MelratixBaseActivity, not %s.", this.getClass().getSimpleName(), activity.getClass().getSimpleName()));
        super.onAttach(activity);
    }


    public MelratixBaseActivity2 getMelratixBaseActivity() {
        // The cast cannot fail while attached because of the onAttach check; when detached,
        // getActivity is null and so is the result.
        return ((MelratixBaseActivity2) this.getActivity());
    }

    @Override
    public void onDestroyView() {
        // stop a retained dialog from being dismissed when its view is torn down
        if ((this.getDialog() != null) && this.getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    // keep the user-visible hint in step with the menu visibility
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.setUserVisibleHint(visible);
    }

    protected String getAnalyticsName() {
        // Subclasses may override this to log a fixed name instead of the class's simple name.
        return this.getClass().getSimpleName();
    }

    public final void show(FragmentActivity activity) {
        // The full class name is the tag, so hideDialogs can find this instance later.
        this.show(activity.getSupportFragmentManager(), this.getClass().getName());
    }
}

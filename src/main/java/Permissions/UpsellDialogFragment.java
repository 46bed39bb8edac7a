/*
 * Upgrade dialog that reuses the sign-up layout and picks its texts from the permission and trial
 * flag stored in its arguments. Continue runs GetFreeTask, which asks the API whether a free trial
 * is available. True shows the confirmation dialog and dismisses this one. False, being offline or
 * an ApiException all show the generic error toast. Any other button dismisses.
 */
package Permissions;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;
import de.melratix.androidapp.view.util.FontUtils;

import domain.exceptions.ApiException;

import javax.inject.Inject;

import online.Connectivity;

public class UpsellDialogFragment extends MelratixDialogFragment implements View.OnClickListener {

    @Inject
    Connectivity connectivity;

    @Inject
    MelratixApi melratixApi;

    public static UpsellDialogFragment newInstance(UserPermissions permission, boolean canGetTrial) {
        UpsellDialogFragment dialogFragment = new UpsellDialogFragment();
        // The 1 is only an initial capacity, and the bundle still holds both entries.
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("user_permission", permission);
        bundle.putBoolean("can_get_trial", canGetTrial);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * Without a permission, onViewCreated shows the generic upgrade text.
     */
    public static UpsellDialogFragment newInstance(boolean canGetTrial) {
        UpsellDialogFragment dialogFragment = new UpsellDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("can_get_trial", canGetTrial);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_overlay_layout, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        TextView title = (TextView) view.findViewById(R.id.title);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), title);
        TextView firstText = (TextView) view.findViewById(R.id.first_text);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), firstText);
        TextView secondText = (TextView) view.findViewById(R.id.second_text);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), secondText);
        Button noThanksBtn = (Button) view.findViewById(R.id.noThanksBtn);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), noThanksBtn);
        Button continueBtn = (Button) view.findViewById(R.id.continueBtn);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), continueBtn);
        continueBtn.setTypeface(Typeface.DEFAULT_BOLD);
        // The continue text is set here and again when can_get_trial is false, so the button reads
        // the same either way.
        continueBtn.setText(getString(R.string.continue_button));

        noThanksBtn.setOnClickListener(this);
        continueBtn.setOnClickListener(this);

        Bundle bundle = getArguments();

        if(bundle != null) {
            // This is null when the factory without a permission was used, which leads to the
            // generic upgrade text below.
            UserPermissions userPermissions = (UserPermissions) bundle.getSerializable("user_permission");

            // Permissions other than play and download keep the layout's texts.
            if (userPermissions != null) {
                switch (userPermissions) {
                    case CanPlay:
                        title.setText(getString(R.string.time_to_upgrade));
                        firstText.setText(getString(R.string.free_play));
                        secondText.setText(getString(R.string.blank));
                        break;
                    case CanDownload:
                        title.setText(getString(R.string.time_to_upgrade));
                        firstText.setText(getString(R.string.free_download));
                        secondText.setText(getString(R.string.blank));
                        break;
                    default:
                        break;
                }
            }
            else {
                title.setText(getString(R.string.time_to_upgrade));
                firstText.setText(getString(R.string.upsell_overlay_static_message));
                secondText.setText(getString(R.string.blank));
            }

            // getBoolean returns false when the key is absent.
            if (!bundle.getBoolean("can_get_trial")) {
                continueBtn.setText(getString(R.string.continue_button));
            }
        }
        else {
            // Both factories set arguments, so this branch is reached only when the fragment is
            // built without them.
            title.setText(getString(R.string.sign_up_title));
            firstText.setText(getString(R.string.sign_up_text));
        }

        // super runs last, after the texts and listeners are set, whereas SignupDialogFragment
        // calls it first.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        // Clicks are split by view id in the same way as in SignupDialogFragment.
        if(v.getId() == R.id.continueBtn)
            new GetFreeTask().execute();
        else
            dismiss();
    }

    /**
     * Runs the trial check off the main thread and turns every failure into false.
     */
    private class GetFreeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Starts as false, so being offline and a failed call both end in the error toast.
            Boolean canFree = false;
            if (connectivity.isOnline()) {
                try {
                    canFree = melratixApi.canTryForFree();
                } catch (ApiException ignored) {
                }
            }

            return canFree;
        }

        @Override
        protected void onPostExecute(Boolean canFree) {

            if (!isCancelled()) {

                if (canFree) {
                    SignupConfirmDialogFragment.newInstance().show(getMelratixBaseActivity());
                    dismiss();
                } else {
                    // The dialog stays open, so the user can press Continue again or dismiss it.
                    Toast.makeText(getMelratixBaseActivity(),getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

/*
 * Sign-up dialog that takes an email address and checks it with the server before moving on.
 * newInstance with a permission stores it in the arguments so that onViewCreated picks a title and
 * text for that permission; without arguments the generic sign-up texts are shown. Continue starts
 * CheckEmailTask, which checks connectivity and calls the API off the main thread and returns an
 * error message or null. On null the confirmation dialog is shown and this one is dismissed;
 * otherwise the message is toasted and the dialog stays open. Any other button dismisses.
 */
package Permissions;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;
import de.melratix.androidapp.view.util.FontUtils;

import domain.exceptions.ApiException;

import javax.inject.Inject;

import online.Connectivity;

public class SignupDialogFragment extends MelratixDialogFragment implements View.OnClickListener {

    @Inject
    Connectivity connectivity;

    @Inject
    MelratixApi melratixApi;

    private EditText email;

    /**
     * The "user_permission" key must match the one read back in onViewCreated.
     */
    public static SignupDialogFragment newInstance(UserPermissions permission){
        SignupDialogFragment dialogFragment = new SignupDialogFragment();
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("user_permission", permission);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * Leaves the arguments unset, which selects the generic sign-up texts in onViewCreated.
     */
    public static SignupDialogFragment newInstance() {
        return new SignupDialogFragment();
    }

    @Override
    public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_overlay_layout, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field because onClick reads its text when Continue is pressed.
        email = (EditText) view.findViewById(R.id.email);
        email.setVisibility(View.VISIBLE);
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

        noThanksBtn.setOnClickListener(this);
        continueBtn.setOnClickListener(this);

        Bundle bundle = getArguments();

        if(bundle != null) {
            UserPermissions userPermissions = (UserPermissions) bundle.getSerializable("user_permission");

            // Each of the five permissions has a case that sets only the title and first text, so
            // secondText keeps its layout text. A bundle without this key would give null, and the
            // switch would throw.
            switch(userPermissions) {
                case CanPlay:
                    title.setText(getString(R.string.play_title));
                    firstText.setText(getString(R.string.play_permission));
                    break;
                case CanEditFavorites:
                    title.setText(getString(R.string.favorites_title));
                    firstText.setText(getString(R.string.favorites_permission));
                    break;
                case CanEditPlaylist:
                    title.setText(getString(R.string.edit_playlist_title));
                    firstText.setText(getString(R.string.edit_playlist_permission));
                    break;
                case CanDownload:
                    title.setText(getString(R.string.download_title));
                    firstText.setText(getString(R.string.download_permission));
                    break;
                case CanAccessMyMusic:
                    title.setText(getString(R.string.my_music_title));
                    firstText.setText(getString(R.string.my_music_permission));
                    break;
                default:
                    break;
            }
        }
        else {
            title.setText(getString(R.string.sign_up_title));
            firstText.setText(getString(R.string.sign_up_text));
            secondText.setText(getString(R.string.signup_overlay_static_message1));
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks are told apart by view id: only continueBtn starts the check, and every other
        // view, the no-thanks button here, dismisses.
        if(v.getId() == R.id.continueBtn)
            new CheckEmailTask().execute(email.getText().toString());
        else
            dismiss();
    }

    /**
     * The String result is an error message to show, or null when the address was accepted.
     */
    private class CheckEmailTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String errorMessage = null;
            // Offline returns the no-internet text. An ApiException returns the generic error, so
            // onPostExecute shows it instead of accepting the address.
            if (connectivity.isOnline()) {
                try {
                    // The API's return value is passed through unchanged, and null counts as
                    // success in onPostExecuteUnsafe.
                    errorMessage = melratixApi.checkEmailAddress(params[0]);
                } catch (ApiException e) {
                    errorMessage = getString(R.string.generic_error);
                }
            } else {
                // The no-internet title string is reused as the toast text.
                errorMessage = getString(R.string.login_failed_dialog_no_internet_title);
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Any Throwable from showing the result is swallowed, so such a failure shows nothing
            // and leaves the dialog as it is.
            try {
                onPostExecuteUnsafe(errorMessage);
            } catch (Throwable ignored) {
            }
        }

        private void onPostExecuteUnsafe(String errorMessage) {
            if (errorMessage != null) {
                Toast.makeText(getMelratixBaseActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                // The confirmation dialog is shown before this one is dismissed.
                SignupConfirmDialogFragment.newInstance().show(getMelratixBaseActivity());
                dismiss();
            }
        }
    }
}

/*
 * Shows a confirmation dialog styled with the Roboto font. For a logged-in user whose subscription
 * type is not guest, it appends the user's email to the first text. Its single button logs a
 * logged-in user out, and in every case it then dismisses the dialog. The injected authentication
 * manager supplies both the login state and the user.
 */
package Permissions;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;
import de.melratix.androidapp.view.util.FontUtils;

import javax.inject.Inject;

public class SignupConfirmDialogFragment extends MelratixDialogFragment implements View.OnClickListener {

    @Inject
    AuthenticationManager authenticationManager;

    public static SignupConfirmDialogFragment newInstance() {
        return new SignupConfirmDialogFragment();
    }

    @Override
    public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When container is non-null, attachToRoot true adds the layout to it and returns
        // container rather than the layout's own root.
        return inflater.inflate(R.layout.signup_confirm_overlay_layout, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), title);
        TextView firstText = (TextView) view.findViewById(R.id.first_text);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), firstText);
        TextView secondText = (TextView) view.findViewById(R.id.second_text);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), secondText);
        Button continueBtn = (Button) view.findViewById(R.id.continueBtn);
        FontUtils.setRobotoFont(getMelratixBaseActivity(), continueBtn);
        continueBtn.setTypeface(Typeface.DEFAULT_BOLD);
        continueBtn.setOnClickListener(this);

        if (authenticationManager.isLoggedIn()) {
            User user = authenticationManager.getUser();
            // A null user or a guest keeps the layout's default first text; only other
            // subscription types get the email appended.
            if(user != null && !user.getSubscriptionType().equals("guest"))
                firstText.setText(getString(R.string.signup_confirm_text) + " " + user.getEmail());
        }
    }

    @Override
    public void onClick(View v) {

        if (authenticationManager.isLoggedIn()) {
            authenticationManager.logout();
            dismiss();
        } else
            dismiss();
    }
}

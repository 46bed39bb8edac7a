/*
 * Shows an offline notice with a single button that tries to claim the current session through the
 * API. A ClaimCurrentSession task drives the flow: before the request it turns offline mode off
 * and swaps the button and text for a spinner. On failure it turns offline mode back on and
 * restores the button. On success it stores the subscription end date, then opens SidebarActivity
 * and closes this screen. The button label comes from the launch intent that createLaunchIntent
 * builds.
 */
package de.melratix.androidapp.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.CurrentSession;
import de.melratix.androidapp.util.DaggerAsyncTask;

import javax.inject.Inject;

import settings.UiSettings;

public class OfflineModeActivity extends MelratixBaseActivity2 implements View.OnClickListener {

    @Inject
    MelratixApi api;

    @Inject
    AuthenticationManager authenticationManager;

    @Inject
    UiSettings uiSettings;

    private TextView textView;

    private ProgressBar progressBar;

    private Button button;

    /**
     * Stores the label under the "button_text" key that onCreate reads back; a null label leaves
     * the button with empty text.
     */
    public static Intent createLaunchIntent(Context activityContext, String buttonText) {
        Intent intent = new Intent(activityContext, OfflineModeActivity.class);

        intent.putExtra("button_text", buttonText);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.offline_mode);

        progressBar = (ProgressBar) findViewById(R.id.loadingView);
        textView = (TextView) findViewById(R.id.offline_information);

        button = (Button) findViewById(R.id.button);
        button.setText(getIntent().getStringExtra("button_text"));
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // claim current session and forward to main screen
        new ClaimCurrentSession(this).execute();
    }

    /**
     * Finishing after starting the sidebar removes this screen from the back stack, so Back does
     * not return to the offline notice.
     */
    private void showSidebarActivity() {
        Intent intent = new Intent(this, SidebarActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Either the spinner alone is visible, or the button and notice text are; the two states never
     * show together.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-static inner class, so its callbacks can reach the activity's injected fields and
     * setLoading directly.
     */
    public class ClaimCurrentSession extends DaggerAsyncTask<CurrentSession> {
        public ClaimCurrentSession(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();

            uiSettings.deactivateOfflineMode();

            setLoading(true);
        }

        @Override
        public CurrentSession call() throws Exception {
            return api.claimCurrentSession();
        }

        @Override
        protected void onException(Exception e) {
            super.onException(e);

            // Failure switches offline mode back on and shows the button again, so the user can
            // press it once more.
            uiSettings.activateOfflineMode();

            setLoading(false);
        }

        @Override
        protected void onSuccess(CurrentSession currentSession) throws Exception {
            super.onSuccess(currentSession);

            authenticationManager.updateSubscriptionData(currentSession.subscriptionValidUntil);
            uiSettings.activateOfflineMode();

            showSidebarActivity();
        }
    }
}

/*
 * Runs the login screen: email and password sign-in, an automatic visitor sign-in when
 * SidebarActivity's static deep-link or notification flags ask for one, Facebook sign-in, and a
 * browser hand-off to registration. Each sign-in path ends in LoginTask2 or its subclass
 * FacebookLoginTask, which run inside a TaskProgressDialog, store the user in
 * authenticationManager and then either open the home screen or show an error, expiry or offline
 * dialog. onStart temporarily switches off offline mode and fetches country settings through
 * CheckFacebookAvailable, and login does the same around its API call. The static isOfflineEnabled
 * flag carries the "switch offline mode back on" decision between those steps.
 */
package de.melratix.androidapp.view.activity;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.exceptions.LoginFailedException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.domain.CountrySettings;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.TelephonyInfo;
import de.melratix.androidapp.view.fragment.MyAlertDialogFragment;
import de.melratix.androidapp.view.fragment.TaskProgressDialog;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;

import domain.util.TimeProvider;

import events.Bus;
import events.ShowNotification;

import javax.inject.Inject;

import logic.LoginLogic;
import logic.NotificationLogic;
import logic.PermissionsLogic;

import main.Main;

import online.Connectivity;

import org.joda.time.DateTime;

import settings.UiSettings;

public class LoginActivity extends MelratixBaseFbActivity implements android.view.View.OnClickListener, MelratixBaseFbActivity.FacebookLoginCallback{

    /**
     * Null until CheckFacebookAvailable succeeds; the Facebook button handler reads its permission
     * lists from here.
     */
    CountrySettings settings;
    private SharedPreferences featurePrefs;
    Request fbUserRequest = null;

    @Inject Connectivity connectivity;
    @Inject LoginLogic loginLogic;
    @Inject NotificationLogic notificationLogic;
    @Inject MelratixApi api;
    @Inject MyMusicDb myMusicDb;
    @Inject Bus bus;
    @Inject UiSettings uiSettings;
    @Inject MyMusicManager myMusicManager;
    @Inject DownloadDb downloadDb;
    @Inject PermissionPolicy permissions;
    @Inject PermissionsLogic permissionsLogic;
    @Inject SharedPreferences sharedPreferences;
    EditText emailText, passwordText;
    Button loginButton, registerButton, fbLoginButton;
    ImageView logo;
    /**
     * Static, so it is shared by every instance and by both background tasks: set when offline
     * mode is switched off for a network call, cleared when the mode is switched back on.
     */
    public static boolean isOfflineEnabled = false;
    private ImmutableList<View> keyboardShownHiddenViews = ImmutableList.of();
    /**
     * Lets the inner task classes reach this activity for analytics and shared preferences.
     */
    final Activity theactivity =  this;
    /**
     * Set when onCreate has already started the visitor login, so the onResume that follows the
     * first onCreate does not start a second one.
     */
    private boolean visitorLoginStartedInCreate = false;

    /**
     * Assigned at the end of onCreate, which runs before onResume, so the firstrun check below
     * always has a preferences object.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    @Override
    protected void onResume() {
        super.onResume();

        // doSignup writes firstrun = false only on its online path, so while the device is offline
        // the signup attempt is repeated on every resume.
        if (prefs.getBoolean("firstrun", true)) {
            doSignup();
        }

        // dltype 0 means a visitor login. Trace: a deep link arrives and onCreate starts the
        // visitor login and sets the flag; the first onResume clears the flag and skips; a later
        // resume, for example after returning to this screen, starts the visitor login again.
        if(SidebarActivity.shouldDeepLink == 1 || SidebarActivity.shouldNotify == 1)
        {
            if(SidebarActivity.dltype == 0)
            {
                SidebarActivity.isdeeplinkguest = true;
                TrackListFragment.shouldshowlogin = true;
                if (visitorLoginStartedInCreate) {
                    visitorLoginStartedInCreate = false;
                } else {
                    handleLogin("demo_visitor", "VISITOR_PASSWORD_PLACEHOLDER");
                }
            }
            else {
                // Only this statement is guarded: for a non-visitor deep link, dltype is reset to
                // 0 unless an automatic Facebook login is pending.
                if(SidebarActivity.autofacebooklogin != 1)
                SidebarActivity.dltype = 0;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Records a screen view on each onCreate; advertising-ID collection is enabled only when
        // Main's flag equals 1.
        Tracker t = GoogleAnalytics.getInstance(this).newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Login");
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            t.enableAdvertisingIdCollection(true);
        }
        t.send(new HitBuilders.ScreenViewBuilder().build());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // An intent carrying loggedout = 1 shows the not-allowed dialog once; the extra is removed
        // so the same intent does not show it again.
        if (getIntent().getIntExtra("loggedout", 0) == 1) {
            MyAlertDialogFragment.newInstance(
                    R.string.login_failed_dialog_title,
                    R.string.login_failed_dialog_not_allowed_message)
                    .show(this);
            getIntent().removeExtra("loggedout");
        }

        emailText = (EditText) findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.btn_login);
        fbLoginButton = (Button) findViewById(R.id.btn_fb_login);
        registerButton = (Button) findViewById(R.id.btn_goto_signup);
        logo = (ImageView) findViewById(R.id.logo);

        // The counter lives in this listener, so it starts at 0 for each activity instance.
        logo.setOnClickListener(new View.OnClickListener() {
            private int clickCount = 0;

            public void onClick(View v) {
                // Post-increment compares the old value, so the reset fires on the twelfth tap (11
                // > 10), then counting starts again from 0.
                if (clickCount++ > 10) {
                    clickCount = 0;
                    Toast.makeText(LoginActivity.this, "Advanced mode enabled.",
                            Toast.LENGTH_LONG).show();
                    // featurePrefs and prefs use the same file name, so clearing it also clears
                    // firstrun and the next resume opens signup again.
                    sharedPreferences.edit().clear().commit();
                    featurePrefs.edit().clear().commit();
                    authenticationManager.logout();
                }
            }
        });

        loginButton.setOnClickListener(this);
        fbLoginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        // The keyboard's Go action goes through performClick, so it takes the same validation path
        // as tapping the login button.
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Same visitor-login condition as in onResume; starting it here is what makes onResume
        // skip its first check.
        if((SidebarActivity.shouldDeepLink == 1 || SidebarActivity.shouldNotify == 1) && SidebarActivity.dltype == 0)
        {
            SidebarActivity.isdeeplinkguest = true;
            TrackListFragment.shouldshowlogin = true;
            visitorLoginStartedInCreate = true;
            handleLogin("demo_visitor", "VISITOR_PASSWORD_PLACEHOLDER");
        }

        getSharedPreferences("filterstate", MODE_PRIVATE);
        // featurePrefs and prefs open the same private preferences file named after the package.
        featurePrefs = getSharedPreferences(getApplicationContext().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        prefs = getSharedPreferences(getApplicationContext().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Offline mode is switched off so the country-settings request below can reach the
        // network; CheckFacebookAvailable.onSuccess switches it back on.
        if (this.uiSettings.isOfflineModeActive()) {
            isOfflineEnabled = true;
            this.uiSettings.deactivateOfflineMode();
        }
        this.notificationLogic.triggerNotificationCheckNow();
        // Runs on every start, so settings is refreshed and the Facebook button is hidden again
        // each time the activity becomes visible.
        new CheckFacebookAvailable(this).execute();
    }

    private void showHomeActivityAndFinish() {
        this.loginLogic.showHomeActivityAndFinish(this);
    }

    @Override public void onClick(View v) {
        if (v == loginButton) {
            String email = String.valueOf(emailText.getText());
            String password = String.valueOf(passwordText.getText());
            // Both fields are checked before combining, so an empty email and an empty password
            // each get their own error at once.
            boolean validCredentials = validateCredentialsAndUpdateTextFieldErrorsAsNecessary(
                    email, password);
            if (validCredentials) {
                hideKeyboard();
                handleLogin(email, password);
            }
        } else if (v == registerButton) {
            doSignup();
        }
        else if (v == fbLoginButton) {
            Log.i("Login Activity fb Login Clicked","fb Login Clicked Start");
            // settings is still null if country settings have not arrived; any exception from
            // starting Facebook login is only logged and no login starts.
            try
            {  this.requireFBLogin(settings.fbReadPermissions, settings.fbWritePermissions,this);
                Log.i("Login Activity fb Login Clicked","fb Login Clicked2");

            }
            catch(Exception ex)
            {
                Log.i("Login Activity","fbLoginButton Clicked Exception" + ex);
                Log.i("Login Activity fb Login Clicked","fb Login Clicked3");
            }
            finally{
                Log.i("Login Activity fb Login Clicked","fb Login Clicked End");
            }
        }
    }

    /**
     * Same online check and progress-dialog flow as handleLogin, but with the Facebook session and
     * Graph user.
     */
    @Override public void onFacebookUserReceived(final Session session, final GraphUser user) {
        if(connectivity.isOnline()) {
            TaskProgressDialog taskProgressDialog;
            taskProgressDialog = TaskProgressDialog.newInstance(
                    new FacebookLoginTask(this, session, user),
                    R.string.login_progress_dialog_message);
            taskProgressDialog.show(this);
        } else {
            loginLogic.showOfflineDialog(this);
        }
    }

    private boolean validateCredentialsAndUpdateTextFieldErrorsAsNecessary(
            String email, String password) {
        boolean valid = true;
        // TextUtils.isEmpty treats null and "" alike; whitespace-only input passes and goes to the
        // server.
        if (TextUtils.isEmpty(email)) {
            emailText.setError(getString(R.string.email_is_required));
            valid = false;
        }
        if (TextUtils.isEmpty(password)) {
            passwordText.setError(getString(R.string.password_is_required));
            valid = false;
        }
        return valid;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
    }

    private void handleLogin(String email, String password) {
        // The progress dialog owns and runs the task; when offline no task is created and only
        // LoginLogic's offline dialog appears.
        if(connectivity.isOnline()) {
            TaskProgressDialog taskProgressDialog;
            taskProgressDialog = TaskProgressDialog.newInstance(
                    new LoginTask2(this, email, password),
                    R.string.login_progress_dialog_message);
            taskProgressDialog.show(this);
        } else {
            this.loginLogic.showOfflineDialog(this);
        }
    }

    private void doSignup() {
        Log.i("Signup Test","1");

        if (this.connectivity.isOnline()) {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
            boolean isDualSIM = telephonyInfo.isDualSIM();
            String phoneIMEINumber;
            // Single-SIM devices take the ID from TelephonyManager, dual-SIM devices from
            // TelephonyInfo's first slot.
            if (!isDualSIM) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                phoneIMEINumber = telephonyManager.getDeviceId();
            } else {
                phoneIMEINumber = telephonyInfo.getImeiSIM1();
            }

            StringBuilder signupUrl = new StringBuilder();
            signupUrl.append(getString(R.string.registration_url));
            // Example: with an ID available the URL becomes registration_url followed by "?imei="
            // and the ID; with null the bare registration URL is opened.
            if (phoneIMEINumber != null) {
                signupUrl.append("?imei=").append(phoneIMEINumber);
            }

            Log.i(LoginActivity.class.getName(), "signupUrl: " + signupUrl.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(signupUrl.toString()));
            startActivity(intent);
            // Marks first run as done only after the browser intent has been sent.
            if (prefs.getBoolean("firstrun", true)) {
                prefs.edit().putBoolean("firstrun", false).commit();
            }
        } else {
            MyAlertDialogFragment.newInstance(
                    com.melratix.library.R.string.app_name,
                    R.string.no_internet_connection).show(this);
        }
    }

    /**
     * Otto delivers ShowNotification here; the notification is shown and the login screen closes.
     */
    @Subscribe public void onShowNotification(ShowNotification event) {
        notificationLogic.showNotification(this);
        finish();
    }

    private final class AsyncSender extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fetches CountrySettings through the API and, on success, stores them and updates the
     * Facebook button.
     */
    public class CheckFacebookAvailable extends DaggerAsyncTask<CountrySettings>{

        public CheckFacebookAvailable(Context context) { super(context);
        }

        @Override
        public CountrySettings call() throws Exception {
            return api.getCountrySettings();
        }

        @Override
        protected void onSuccess(CountrySettings result) throws Exception {
            super.onSuccess(result);

                // Replaces the activity-wide settings used by the Facebook button handler.
                settings=result;
                applyFbSettings(settings);

            // Pairs with onStart: offline mode returns only when onStart had switched it off.
            if (isOfflineEnabled) {
                isOfflineEnabled = false;
                uiSettings.activateOfflineMode();
            }
        }
    }

    public void applyFbSettings(CountrySettings settings)
    {
        Log.i("fb 1", "fb ls 4");
        // The button is hidden for any CountrySettings value; the argument's contents do not
        // change the outcome.
        fbLoginButton.setVisibility(View.GONE);
    }

    /**
     * After Facebook authentication, the user profile is fetched asynchronously and the login task
     * starts from the callback.
     */
    @Override public void onFacebookAuthenticated(final Session session) {
       Request.GraphUserCallback gp=new Request.GraphUserCallback()
        {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if(connectivity.isOnline()) {
                    // Clears the pending automatic Facebook login so onResume can reset dltype
                    // again.
                    SidebarActivity.autofacebooklogin = 0;
                    TaskProgressDialog taskProgressDialog;
                    taskProgressDialog = TaskProgressDialog.newInstance(
                            new FacebookLoginTask(LoginActivity.this, session, user),
                            R.string.login_progress_dialog_message);
                    taskProgressDialog.show(LoginActivity.this);
                } else {
                    loginLogic.showOfflineDialog(LoginActivity.this);
                }}

        };
Request.newMeRequest(session, gp).executeAsync();
    }

    /**
     * Reuses LoginTask2's success, error and dialog handling; only call() differs, so the
     * analytics event, offline-mode toggling and role assignment are not part of this path.
     */
    public class FacebookLoginTask extends LoginTask2 {
        private Session session;
        private GraphUser user;

        public FacebookLoginTask(Context context, final Session session, final GraphUser user) {
            // Null username and password are passed because this subclass's call() never reads
            // them.
            super(context, null, null);
            new AsyncSender().execute();
            this.session = session;
            this.user = user;
        }

        public Void call() throws Exception {
            // When either is null no login happens; the inherited onSuccess then acts on whatever
            // user authenticationManager already holds, reporting failure if it is null.
            if (session != null && user != null) {
                User melratixUser= api.login(session, user);
                    authenticationManager.setUser(melratixUser);
                    Bitmap Artwork = MelratixBaseActivity2.getBitmapFromURL("https://www.music-service.example/photos/users/" + authenticationManager.getUser().getUsername()+"/160.jpg?no_placeholders=true");
                    // ProfileImagePref's ImageAvailable is set to 1 when the avatar was fetched
                    // and 0 otherwise, so later readers know whether setImage was called.
                    if(Artwork != null)
                    {
                        authenticationManager.setImage(Artwork);
                        pref = theactivity.getSharedPreferences("ProfileImagePref", MODE_PRIVATE);
                        editor = pref.edit();
                        editor.putInt("ImageAvailable", 1);
                        editor.commit();
                    }
                    else
                    {
                        pref = theactivity.getSharedPreferences("ProfileImagePref", MODE_PRIVATE);
                        editor = pref.edit();
                        editor.putInt("ImageAvailable", 0);
                        editor.commit();
                    }
            }

            return null;
        }
    }

    public void forgot_password_click(View view) {
        // Offline, a plain dialog appears whose OK button only dismisses it.
        if(connectivity.isOnline()) {
        Intent requestActivity = new Intent(this, RequestPasswordActivity.class);
        startActivity(requestActivity);}
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_failed_dialog_no_internet_title);
            builder.setMessage(R.string.forgot_password_no_internet_message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Email and password login task; onSuccess, onException and onFinally also serve
     * FacebookLoginTask.
     */
    public class LoginTask2 extends TaskProgressDialog.DialogTask {

        private final String username, password;

        public LoginTask2(Context context, String username, String password) {
            super(context);
            this.username = username;
            this.password = password;
        }

        @Override
        public Void call() throws Exception {
            Tracker t = GoogleAnalytics.getInstance
                (theactivity).newTracker(Main.GoogleAnalyticsID);
            if(Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
                t.enableAdvertisingIdCollection(true);
            }
            t.send(new HitBuilders.EventBuilder()
            .setCategory("Button Click")
            .setAction("Login Button")
            .setLabel("LoginActivity")
            .build());
            // Offline mode is lifted around the login request and restored right after it, using
            // the same static flag as onStart.
            if (uiSettings.isOfflineModeActive()) {
                isOfflineEnabled = true;
                uiSettings.deactivateOfflineMode();
            }
            // A failing login throws out of call(), and the failure reaches onException, which
            // picks the failure dialog.
            User user= api.login(username, password);
            if (isOfflineEnabled) {
                isOfflineEnabled = false;
                uiSettings.activateOfflineMode();
            }
            authenticationManager.setUser(user);
            // The avatar is fetched only when a user was stored and the device is still online.
            if(authenticationManager.getUser()!=null && connectivity.isOnline())
            {
                Bitmap Artwork = MelratixBaseActivity2.getBitmapFromURL("https://www.music-service.example/photos/users/" + authenticationManager.getUser().getUsername()+"/160.jpg?no_placeholders=true");
                if(Artwork != null)
                {
                    authenticationManager.setImage(Artwork);
                    pref = theactivity.getSharedPreferences("ProfileImagePref", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.putInt("ImageAvailable", 1);
                    editor.commit();
                }
                else
                {
                    pref = theactivity.getSharedPreferences("ProfileImagePref", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.putInt("ImageAvailable", 0);
                    editor.commit();
                }
            }

            // Any exception while assigning the role, including a null user, falls back to the
            // guest role.
            try {
                permissions.setUserRole(user.getSubscriptionType());
            }
            catch(Exception e)
            {
                permissions.setUserRole("guest");
            }
            return null;
        }

        @Override protected void onSuccess(Void result) throws Exception {
            User user = authenticationManager.getUser();
            // A missing user is turned into an Unknown LoginFailedException so it shows the same
            // dialog as other failures.
            if (user==null) {
                onException(new LoginFailedException(LoginFailedException.LoginFailureReason.Unknown));
            } else {
                DateTime validUntil = user.getValidUntil();
                // isAfter is strict: a subscription ending exactly now counts as expired. Only
                // unexpired users trigger the database update and the home screen.
                if (validUntil.isAfter(now())) {
                    SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity,uiSettings,api,authenticationManager,myMusicDb);
                    showHomeActivityAndFinish();
                } else {
                    loginLogic.showSubscriptionExpiredDialog(LoginActivity.this);
                }
            }
        }

        /**
         * The current time comes from the TimeProvider registered with Main, not the device clock
         * directly.
         */
        private DateTime now() {
            return Main.get(TimeProvider.class).getTime();
        }

        @Override protected void onException(Exception e) {
            String message;
            if (e instanceof LoginFailedException) {
                LoginFailedException.LoginFailureReason lfe = ((LoginFailedException) e).getReason();
                switch(lfe)
                {
                    case BadCredentials: message = getString(R.string.login_failed_dialog_incorrect_credentials_message); break;
                    case NotAllowed: message = getString(R.string.login_failed_dialog_not_allowed_message); break;
                    case Unknown: message = getString(R.string.login_failed_dialog_unknown_error_message3); break;
                    case OutdatedApp: message = getString(R.string.login_failed_dialog_outdated_app_message); break;
                    default: message = getString(R.string.login_failed_dialog_unknown_error_message); break;
                }
            } else {
                // Exceptions other than LoginFailedException share one generic message.
                message = getString(R.string.login_failed_dialog_unknown_error_message2);
            }
            loginLogic.showLoginFailedDialog(LoginActivity.this, message);
        }

        @Override protected void onInterrupted(Exception e) { }

        /**
         * Closes the progress dialog that hosts this task.
         */
        @Override protected void onFinally() {
            MelratixDialogFragment.hideDialogs(LoginActivity.this, TaskProgressDialog.class);
        }
    }

    private View.OnClickListener heavyloadOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            emailText.setText(R.string.auto_login_2_email);
            passwordText.setText(R.string.auto_login_2_password);
        }
    };
}

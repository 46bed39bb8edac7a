/*
 * Runs the startup gate that each launch passes before reaching the app's main screens. It sets up
 * crash reporting and analytics, and it copies any deep link or push payload into static fields of
 * SidebarActivity. It then walks a chain of steps in which each step calls the next from a
 * callback or dialog. The chain is comparitor (device id check, first validated online by
 * checkIMEI when nothing is stored), then checkStorage (moving or syncing downloaded tracks), then
 * shouldCheckVersion and checkVersion (server upgrade check), and finally doLogin, which routes to
 * the login, login-again or main screen. A failure along the way shows an error dialog or ends the
 * app, so the chain advances only on success.
 */
package de.melratix.androidapp.view.activity;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Strings;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.impl.MelratixDbHelper;
import de.melratix.androidapp.model.domain.CurrentSession;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.util.ExternalCryptography;
import de.melratix.androidapp.util.InternalCryptography;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.StorageUtils;
import de.melratix.androidapp.util.TelephonyInfo;
import de.melratix.androidapp.util.ValidateIMEITask;
import de.melratix.androidapp.util.VersionCheckTask;
import de.melratix.androidapp.view.fragment.MyAlertDialogFragment;

import events.Bus;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;

import logic.StorageLogic;

import main.Main;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.UpdateManager;

import online.Connectivity;

import settings.UiSettings;

import util.LOG;
import util.json.JSONObject;

/**
 * Every step of the startup chain ends by calling the next step directly or from a callback, so
 * dropping or reordering one call stops every later step from running.
 */
public class SplashActivity extends MelratixBaseActivity2 {
    /**
     * Written from the background thread started in doLogin, which records here whether a profile
     * image was downloaded; the thread reuses these fields on each run.
     */
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    /**
     * Holds the "imeisaved" flag and the enciphered id under "imeistring". It stays null until
     * onCreate assigns it, so comparitor and checkIMEI must not run before that.
     */
    SharedPreferences prefsIMEI = null;
    /**
     * Fetched from Main in onCreate and used only by proceed, which hands it the shared
     * progressDialog.
     */
    private StorageLogic storageLogic;
    /**
     * Passed to storageLogic in proceed, and dismissed in onDestroy if it is still showing.
     */
    private ProgressDialog progressDialog;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    Connectivity connectivity;
    @Inject
    UiSettings uiSettings;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    DownloadDb downloadDb;
    @Inject
    Bus bus;
    @Inject
    MyMusicDb myMusicDb;
    @Inject
    SidebarActivity sidebarActivity;
    private MelratixDbHelper dbHelper;
    private PermissionPolicy permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crashlytics is attached through Fabric with debug output on. When a user is already
        // signed in, their username and email are attached to crash reports.
        final Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build();
        Fabric.with(fabric);
        if (authenticationManager.getUser() != null) {
            User user = authenticationManager.getUser();
            Crashlytics.getInstance().core.setUserName(user.getUsername());
            Crashlytics.getInstance().core.setUserEmail(user.getEmail());
        }
        initHockey();
        setContentView(R.layout.splash);

        // Sends one screen-view hit named Splash per creation. Advertising-id collection is
        // switched on only when Main's flag equals 1.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Splash");
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            t.enableAdvertisingIdCollection(true);
        }
        t.send(new HitBuilders.ScreenViewBuilder()
                .build());
        final Intent intent = getIntent();
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            tracker.enableAdvertisingIdCollection(true);
        }
        // A data URI takes precedence over extras. Otherwise resource_type picks the case: an
        // upsell type opens the account page, tips_and_tricks queues a notification text, and any
        // other type that carries a deep_link extra goes through Deeplink.
        if (intent != null) {
            if (intent.getDataString() != null) {
                Deeplink(intent.getDataString());
            } else {
                if (intent.hasExtra("resource_type")) {

                    // Both upsell values lead to the same account page; the pre- and post-expiry
                    // cases are not told apart.
                    if (intent.getExtras().getString("resource_type").equals("upsell_pre_expiry") || intent.getExtras().getString("resource_type").equals("upsell_post_expiry")) {
                        // The session lookup runs on its own thread, and only the finished browser
                        // intent is posted back to the UI thread through the base class's activity
                        // field. An exception is logged and nothing opens.
                        Thread upgrade = new Thread() {
                            @Override
                            public void run() {

                                // Gives this worker thread a Looper, so code called on it that
                                // needs one does not throw.
                                Looper.prepare();
                                try {
                                    CurrentSession currentSession = SplashActivity.this.api.getCurrentSession();

                                    // The current session's uuid is appended as a query parameter;
                                    // a null uuid would appear as the text "null".
                                    final String url = "https://www.account-portal.example/za/MyAccount?uuid=" + currentSession.uuid;

                                    final Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    SplashActivity.this.activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            SplashActivity.this.startActivity(i);
                                        }
                                    });

                                } catch (Exception e) {
                                    Log.e("ThehttpRequest", "Exception on UpgradeClicked: " + e);
                                }
                            }
                        };
                        upgrade.start();

                    } else if (intent.getExtras().getString("resource_type").equals("tips_and_tricks")) {
                        // The alert extra wins over default. With neither extra, nothing is queued
                        // and shouldNotify stays as it was.
                        if (intent.hasExtra("alert")) {
                            SidebarActivity.shouldNotify = 1;
                            SidebarActivity.NotificationText = intent.getExtras().getString("alert");
                        } else if (intent.hasExtra("default")) {
                            SidebarActivity.shouldNotify = 1;
                            SidebarActivity.NotificationText = intent.getExtras().getString("default");
                        }
                    } else if (intent.getExtras().getString("deep_link") != null) {
                        // Reached only when resource_type holds some other value; a resource_type
                        // without a deep_link extra does nothing.
                        Deeplink(intent.getExtras().getString("deep_link"));
                    }
                }
            }
        }
        storageLogic = Main.get(StorageLogic.class);
        dbHelper = Main.get(MelratixDbHelper.class);
        permissions = Main.get(PermissionPolicy.class);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(com.melratix.library.R.string.app_name));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        getSharedPreferences("filterstate", MODE_PRIVATE);

        prefsIMEI = getSharedPreferences(getApplicationContext().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Starts the chain. From here on, everything runs from task callbacks or dialog buttons.
        comparitor();

    }

    private void initHockey() {
        // Feedback and crash registration need a non-empty app id string. The update check also
        // needs the boolean resource to be true.
        String appId = getString(R.string.hockeykit_app_id);
        boolean haveHockeyAppId = !Strings.isNullOrEmpty(appId);

        if (haveHockeyAppId) {
            FeedbackManager.register(this, appId);
        }
        if (haveHockeyAppId) {
            // Crashes are uploaded without asking. The contact and user id are read from the
            // signed-in user when asked, or are empty strings when nobody is signed in.
            CrashManager.register(this, appId, new CrashManagerListener() {

                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }

                @Override
                public void onNewCrashesFound() {
                }

                @Override
                public void onCrashesSent() {
                }

                @Override
                public void onCrashesNotSent() {
                }

                @Override
                public void onConfirmedCrashesFound() {
                }

                @Override
                public String getContact() {
                    User user = authenticationManager.getUser();
                    return user != null ? user.getEmail() : "";
                }

                @Override
                public String getUserID() {
                    User user = authenticationManager.getUser();
                    return user != null ? user.getUsername() : "";
                }

            });
        }

        // A missing hockeykit_update_check resource counts as false instead of crashing startup.
        boolean doUpdateCheck;
        try {
            doUpdateCheck = getResources().getBoolean(R.bool.hockeykit_update_check);
        } catch (Resources.NotFoundException e) {
            doUpdateCheck = false;
        }

        if (haveHockeyAppId && doUpdateCheck) {
            UpdateManager.register(this, appId);
        }
    }


    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        proceed();
    }

    /**
     * Lets storageLogic check tracks using the shared progress dialog, then continues at the
     * version check. The device id and storage steps of comparitor are not repeated.
     */
    private void proceed() {
        storageLogic.checkTracksAndProceed(progressDialog, new StorageLogic.Callback() {

            @Override
            public void onFinish() {
                shouldCheckVersion();
            }
        });
    }

    /**
     * Last step of the chain; the stored user decides the route. A guest subscription goes to
     * login. A future expiry date sets the permission role and opens the main screen. An expired
     * date logs out and asks for login again, and no session goes to login. Any throwable is
     * logged and the activity finishes.
     */
    private void doLogin() {

        try {
            // Runs before any branch, so it happens on every route, guests included.
            dbHelper.takeUpgradePerformed();
            if (authenticationManager.isLoggedIn()) {
                // always validate user:

                User user = authenticationManager.getUser();

                if (user.getSubscriptionType().equals("guest")) {
                    switchToLoginActivity();
                } else if (user.getValidUntil().isAfterNow()) {
                    // valid
                    permissions.setUserRole(user.getSubscriptionType());
                    try {
                        // Failures while updating the database are swallowed, so they never keep a
                        // valid user from reaching the main screen.
                        sidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
                    } catch (Exception e) {

                    }


                    final Activity activity = this;
                    // The profile image is fetched on a separate thread, and switchToMainActivity
                    // does not wait for it. The main screen may therefore open before the image or
                    // its ImageAvailable flag exist.
                    Thread t = new Thread() {
                        @Override
                        public void run() {

                            Looper.prepare(); //For Preparing Message Pool for the child Thread
                            try {
                                // The URL is built from the username. A null result, whether from
                                // an I/O error or undecodable bytes, records ImageAvailable as 0
                                // in "ProfileImagePref".
                                Bitmap Artwork = getBitmapFromURL("https://www.profile-images.example/photos/users/" + authenticationManager.getUser().getUsername() + "/160.jpg?no_placeholders=true");
                                if (Artwork != null) {
                                    authenticationManager.setImage(Artwork);
                                    pref = activity.getSharedPreferences("ProfileImagePref", Context.MODE_PRIVATE);
                                    editor = pref.edit();
                                    editor.putInt("ImageAvailable", 1);
                                    editor.commit();
                                } else {
                                    pref = activity.getSharedPreferences("ProfileImagePref", Context.MODE_PRIVATE);
                                    editor = pref.edit();
                                    editor.putInt("ImageAvailable", 0);
                                    editor.commit();
                                }

                            } catch (Exception e) {
                                
                            }


                        }


                    };
                    t.start();
                    switchToMainActivity();

                } else {
                    // Logout happens before the login-again screen opens, so that screen starts
                    // without the expired session.
                    authenticationManager.logout();
                    switchToLoginAgainActivity();
                }
            } else {
                switchToLoginActivity();
            }
        } catch (Throwable throwable) {
            LOG.error(throwable, "failed handling login logic");
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed only while showing, so no dialog window outlives the activity.
        // super.onDestroy sits in finally so it runs even if dismissal throws.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable throwable) {
            Log.i("Throwable", "" + throwable);
            LOG.error(throwable, "failed destroying splash activity");
        } finally {
            super.onDestroy();
        }
    }

    /**
     * If the lookup fails, stub values are used, so
     * shouldCheckVersion sends "v0(0)" instead of failing.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA);
        } catch (Throwable throwable) {
            LOG.error(throwable, "failed accessing our own package info - using stubbed defaults");
            packageInfo = new PackageInfo();
            packageInfo.versionCode = 0;
            packageInfo.versionName = "v0";
        }
        return packageInfo;
    }

    /**
     * Sends the version string with the device manufacturer, model and OS release to
     * VersionCheckTask. The reply's DoUpgrade field chooses between the upgrade dialog and
     * doLogin. A missing field or any other exception while reading the reply also leads to
     * doLogin, so a broken check never blocks login.
     */
    private void checkVersion(String VersionCode) {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        String deviceModelName = Build.MODEL;

        String deviceManufacturerName = Build.MANUFACTURER;
        String osVersion = Build.VERSION.RELEASE;

        final String version = VersionCode;
        Log.e("version number", version);
        JSONObject json = new JSONObject();
        json.put("AppVersionNumber", version);
        json.put("PhoneManufacturer", deviceManufacturerName);
        json.put("PhoneModel", deviceModelName);
        json.put("OsVersion", osVersion);

        LOG.info("api json : " + json);
        new VersionCheckTask(json, new VersionCheckTask.Callback() {

            @Override
            public void onFinish(JSONObject result) {
                LOG.info("json VersionCheckTask onfinish() execute : " + result);
                try {
                    boolean DoUpgrade = result.getBoolean("DoUpgrade");
                    if (DoUpgrade) {
                        // ForceUpgrade, NewVersionUrl and NewVersionMessage are read only when an
                        // upgrade is offered. If any of them is missing, the catch below sends the
                        // user on to login.
                        boolean ForceUpgrade = result.getBoolean("ForceUpgrade");
                        final String NewVersionUrl = result.getString("NewVersionUrl");
                        String NewVersionMessage = result.getString("NewVersionMessage");
                        newVersionAvailable(ForceUpgrade, NewVersionUrl, NewVersionMessage);
                    } else {
                        doLogin();
                    }
                } catch (Exception e) {
                    LOG.info("json VersionCheckTask onfinish() execute exception : " + e);
                    doLogin();
                }
            }

        }).execute();
    }

    /**
     * A forced upgrade shows only Download, which opens the URL in a browser without calling
     * doLogin, so the chain stops there. An optional upgrade adds Cancel, which continues with
     * doLogin.
     */
    private void newVersionAvailable(boolean forceUpgrade, final String newVersionUrl, String newVersionMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(newVersionMessage);
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionUrl));
                startActivity(browserIntent);
            }
        });
        if (!forceUpgrade) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doLogin();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * With a stored id, the current device id is compared, as a number, with the deciphered stored
     * one. The current id comes from TelephonyManager, or from SIM slot 1 when TelephonyInfo
     * reports dual SIM. A match continues to checkStorage and a mismatch shows the
     * unsupported-device dialog. Without a stored id, checkIMEI validates online and then calls
     * back here.
     */
    private void comparitor() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        if (prefsIMEI.getBoolean("imeisaved", false)) {
            try {
                String phoneIMEINumber;
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(SplashActivity.this);
                new ExternalCryptography();
                boolean IsDualSimMode = telephonyInfo.isDualSIM();
                if (!IsDualSimMode) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(SplashActivity.this.TELEPHONY_SERVICE);
                    phoneIMEINumber = telephonyManager.getDeviceId();
                } else {
                    phoneIMEINumber = telephonyInfo.getImeiSIM1();
                }
                String prefIMEI = prefsIMEI.getString("imeistring", "");
                String decipheredIMEI = InternalCryptography.decipher(prefIMEI);

                // Because parsed longs are compared, leading zeros don't matter: "012" and "12"
                // match. A value that isn't a number makes parseLong throw, which lands in the
                // generic error dialog below.
                long deviceIMEI = Long.parseLong(phoneIMEINumber);
                long storedIMEI = Long.parseLong(decipheredIMEI);
                if (deviceIMEI != storedIMEI) {
                    notSoloDevice();
                } else {
                    checkStorage();
                }
            } catch (Exception e) {
                Log.e("Comparitor Exception", e.toString());
                // The spinner is hidden before the error dialog, and the chain stops here with no
                // retry.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MyAlertDialogFragment.newInstance(com.melratix.library.R.string.app_name, getString(R.string.generic_error)).show(
                        SplashActivity.this);
            }
        } else {
            checkIMEI();
        }
    }

    /**
     * Posted to the UI thread so that it can be called from any thread. Pressing Ok opens the info
     * page in a browser and then calls System.exit(0), which ends the process, so the chain never
     * continues.
     */
    private void notSoloDevice() {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                AlertDialog.Builder b = new AlertDialog.Builder(SplashActivity.this);
                b.setTitle(SplashActivity.this.getString(com.melratix.library.R.string.app_name));
                b.setMessage("Unfortunatley SOLO Music is not supported on this device. For more information go to http://www.player-info.example");
                b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Intent i2 = new Intent(Intent.ACTION_VIEW);
                        i2.setData(Uri.parse("http://www.player-info.example"));
                        SplashActivity.this.startActivity(i2);
                        System.exit(0);
                    }

                });
                AlertDialog alert = b.create();
                alert.show();
            }
        });
    }

    /**
     * Decides whether tracks must be moved or synced before the version check. If external storage
     * is available and the old layout is present, MoveContentTask runs first, and its callback
     * then checks whether a sync is needed. Otherwise only the sync check runs. Every branch ends
     * in exactly one shouldCheckVersion call.
     */
    private void checkStorage() {
        // Defaults to the Internal value. It is read once and captured for the callbacks, so a
        // change made during the move doesn't affect the sync.
        final int StorageMedium = sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.Internal.getValue());
        if (StorageUtils.isExternalStorageAvailable(SplashActivity.this)) {
            if (StorageUtils.hasWrongTrackDirectoryStructure(SplashActivity.this)) {
                new MoveContentTask(SplashActivity.this, new MoveContentCallback() {
                    @Override
                    public void onFinish() {

                        if (StorageUtils.hasOutOfSyncTracks(SplashActivity.this, StorageMedium)) {
                            new SyncContentTask(SplashActivity.this, StorageMedium, new SyncContentCallback() {
                                @Override
                                public void onFinish() {
                                    shouldCheckVersion();
                                }
                            }).execute();
                        } else {
                            shouldCheckVersion();
                        }
                    }
                }).execute();
            } else {
                shouldCheckVersion();
            }
        } else {
            if (StorageUtils.hasOutOfSyncTracks(SplashActivity.this, StorageMedium)) {
                new SyncContentTask(SplashActivity.this, StorageMedium, new SyncContentCallback() {
                    @Override
                    public void onFinish() {
                        shouldCheckVersion();
                    }
                }).execute();
            } else {
                shouldCheckVersion();
            }
        }
    }

    /**
     * Runs only when online; offline, it shows the no-connection dialog and the chain stops. The
     * device id, chosen as in comparitor, is enciphered with ExternalCryptography and sent to
     * ValidateIMEITask. A Valid reply stores the flag and the id enciphered with
     * InternalCryptography, then re-enters comparitor, which now takes the stored-id path. An
     * invalid reply shows the unsupported-device dialog.
     */
    private void checkIMEI() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        if (connectivity.isOnline()) {
            try {
                String phoneIMEINumber;
                final TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(SplashActivity.this);
                ExternalCryptography ec = new ExternalCryptography();
                boolean IsDualSimMode = telephonyInfo.isDualSIM();
                if (!IsDualSimMode) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(SplashActivity.this.TELEPHONY_SERVICE);
                    phoneIMEINumber = telephonyManager.getDeviceId();
                } else {
                    phoneIMEINumber = telephonyInfo.getImeiSIM1();
                }

                JSONObject json = new JSONObject();
                json.put("CipherText", ec.cipher(phoneIMEINumber));
                LOG.info("api checkIMEI json : " + json);
                // Copied into a final local so the anonymous callback can capture it.
                final String tempIMEI = phoneIMEINumber;
                new ValidateIMEITask(json, new ValidateIMEITask.Callback() {

                    @Override
                    public void onFinish(JSONObject result) {
                        LOG.info("json ValidateIMEITask onfinish() execute : " + result);
                        try {
                            boolean validIMEI = result.getBoolean("Valid");
                            if (validIMEI) {
                                String cipered = InternalCryptography.cipher(tempIMEI);
                                // Both keys are committed before comparitor runs again, because
                                // comparitor first reads the flag and then the id.
                                prefsIMEI.edit().putBoolean("imeisaved", true).commit();
                                prefsIMEI.edit().putString("imeistring", cipered).commit();
                                comparitor();
                            } else {
                                notSoloDevice();
                            }
                        } catch (Exception e) {
                            LOG.info("json ValidateIMEITask onfinish() execute exception : " + e);
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            MyAlertDialogFragment.newInstance(com.melratix.library.R.string.app_name, getString(R.string.generic_error)).show(SplashActivity.this);
                        }
                    }

                }).execute();
            } catch (Exception e) {
                // Covers failures before the task starts, such as reading the device id or
                // enciphering it. Failures inside the reply are handled by the callback's own
                // catch.
                Log.e("Exception in checkIMEI", e.toString());
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MyAlertDialogFragment.newInstance(com.melratix.library.R.string.app_name, getString(R.string.generic_error)).show(SplashActivity.this);
            }
        } else {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            MyAlertDialogFragment.newInstance(com.melratix.library.R.string.app_name, R.string.no_internet_connection).show(SplashActivity.this);
        }
    }

    /**
     * Builds "name (code)" and strips every space; for versionName 1.2.3 and versionCode 45 this
     * gives 1.2.3(45). A name containing DEBUG skips the server check and goes straight to
     * doLogin.
     */
    private void shouldCheckVersion() {
        PackageInfo packageInfo = getPackageInfo();
        String infoString = String.format("%s (%d)", packageInfo.versionName, packageInfo.versionCode).replace(" ", "");
        if (infoString.contains("DEBUG")) {
            doLogin();
        } else {
            checkVersion(infoString);
        }
    }

    /**
     * The old layout is found by replacing the package name in each current path with
     * "de.melratix.androidapp". Only the contents of "tracks/" are moved across, and only when that
     * directory lists at least one entry. Afterwards each old base directory is deleted when its
     * "tracks/" holds no files. Nothing happens when the package is "de.melratix.androidapp".
     */
    public void moveContentToCorrectStructure(Context context) {
        // The old paths are derived by swapping the package name for this one, so when the two are
        // equal the old and current paths coincide and nothing needs moving.
        if (context.getPackageName().equals("de.melratix.androidapp")) {
            return;
        }
        File wrongInternal;
        File wrongExternal;
        File wrongTracksInternal = null;
        File wrongTracksExternal = null;
        File correctTracksInternal;
        File correctTracksExternal;

        if (StorageUtils.getBaseInternalDirectory(context) != null) {
            // If a base path contains the current package name, that text is replaced. A missing
            // base directory leaves the old path null, and the later steps treat null as "nothing
            // there".
            wrongInternal = new File(StorageUtils.getBaseInternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"));
        } else {
            wrongInternal = null;
        }
        if (StorageUtils.getBaseExternalDirectory(context) != null) {
            wrongExternal = new File(StorageUtils.getBaseExternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"));
        } else {
            wrongExternal = null;
        }

        if (wrongInternal != null) {
            // The old tracks directory is considered only when the old base directory exists, so
            // nothing is moved when that base directory was never created.
            if (wrongInternal.exists()) {
                wrongTracksInternal = new File(StorageUtils.getInternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"), "tracks/");
            }
        }
        if (wrongExternal != null) {
            if (wrongExternal.exists()) {
                wrongTracksExternal = new File(StorageUtils.getExternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"), "tracks/");
            }
        }

        if (StorageUtils.getInternalDirectory(context) != null) {
            correctTracksInternal = new File(StorageUtils.getInternalDirectory(context).getAbsolutePath(), "tracks/");
        } else {
            correctTracksInternal = null;
        }
        if (StorageUtils.getExternalDirectory(context) != null) {
            correctTracksExternal = new File(StorageUtils.getExternalDirectory(context).getAbsolutePath(), "tracks/");
        } else {
            correctTracksExternal = null;
        }

        if (wrongTracksInternal != null) {
            // listFiles returns null when the path is not a readable directory, so that is checked
            // before the length.
            if (wrongTracksInternal.listFiles() != null) {
                if (wrongTracksInternal.listFiles().length > 0) {
                    moveDirectoryContents(wrongTracksInternal, correctTracksInternal);
                }
            }
        }
        if (wrongTracksExternal != null) {
            if (wrongTracksExternal.listFiles() != null) {
                if (wrongTracksExternal.listFiles().length > 0) {
                    moveDirectoryContents(wrongTracksExternal, correctTracksExternal);
                }
            }
        }

        // Deletion runs even when nothing was moved. It is skipped only while
        // HorribleCode.containsFiles reports files left in the old tracks directory, for example
        // after a copy failed and its source was kept.
        if (wrongTracksInternal == null || !HorribleCode.containsFiles(wrongTracksInternal)) {
            removeDirectory(wrongInternal);
        }
        if (wrongTracksExternal == null || !HorribleCode.containsFiles(wrongTracksExternal)) {
            removeDirectory(wrongExternal);
        }
    }

    /**
     * Moves everything from the other medium into the tracks directory of the chosen one. Any
     * storageMedium value other than Internal or External does nothing.
     */
    public void syncTracksToCorrectStorage(Context context, int storageMedium) {
        File correctTracksInternal;
        File correctTracksExternal;
        if (StorageUtils.getInternalDirectory(context) != null) {
            correctTracksInternal = new File(StorageUtils.getInternalDirectory(context).getAbsolutePath(), "tracks/");
        } else {
            correctTracksInternal = null;
        }
        if (StorageUtils.getExternalDirectory(context) != null) {
            correctTracksExternal = new File(StorageUtils.getExternalDirectory(context).getAbsolutePath(), "tracks/");
        } else {
            correctTracksExternal = null;
        }
        if (storageMedium == Preferences.StorageMedium.Internal.getValue()) {
            moveDirectoryContents(correctTracksExternal, correctTracksInternal);
        } else if (storageMedium == Preferences.StorageMedium.External.getValue()) {
            moveDirectoryContents(correctTracksInternal, correctTracksExternal);
        }
    }

    /**
     * Recurses through directories, creating target directories as needed, and moves each file by
     * copying it and then deleting the source. On an IOException the streams are closed and that
     * source file stays in place. Directories are only emptied of files, never deleted. Both
     * arguments must be non-null.
     */
    public void moveDirectoryContents(File sourceLocation, File targetLocation) {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                moveDirectoryContents(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                // Copies in 1024-byte chunks until read returns -1; a short read simply writes
                // fewer bytes.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                // The source is deleted only after the copy is flushed and closed, so a failed
                // copy never loses the only version of a file.
                sourceLocation.delete();

            } catch (IOException e) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e2) {
                }
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete only removes empty
     * directories. A null argument is ignored, so callers can pass an old path that was never
     * found.
     */
    public void removeDirectory(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    removeDirectory(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Returns null when opening or reading fails with an IOException, or when BitmapFactory can't
     * decode the bytes. The stream and connection are closed in finally blocks either way. It
     * blocks on the network, and doLogin calls it from a worker thread.
     */
    public static Bitmap getBitmapFromURL(String src) {

        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

        } catch (IOException ex) {

        }

        return bitmap;
    }

    /**
     * Checks keywords in a fixed order: tracks (type 0), albums (1), artists (2), then playlists
     * (3), so a link containing two keywords takes the earlier one. A match sets deepLinkType,
     * deepLinkId and shouldDeepLink = 1, and sends a Push Clicked analytics event labelled with
     * the id. A link with none of the keywords changes nothing.
     */
    public void Deeplink(String data) {
        String deepLinkIdString;
        String deepLinkUsernameString;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            tracker.enableAdvertisingIdCollection(true);
        }

        try {
        if (data.contains("tracks")) {
            // The id is the text after the first "/" that follows the keyword, cut at the first
            // "-" if there is one. For example, ".../tracks/12345-some-title" gives 12345 and
            // ".../tracks/678" gives 678. A non-numeric id makes Long.parseLong throw, and the
            // link is then logged and ignored.
            deepLinkIdString = data.substring(data.indexOf("tracks"));
            if (deepLinkIdString.contains("-")) {
                deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1, deepLinkIdString.indexOf("-"));
            } else {
                deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1);
            }
            SidebarActivity.deepLinkType = 0;
            SidebarActivity.deepLinkId = Long.parseLong(deepLinkIdString);
            SidebarActivity.shouldDeepLink = 1;
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("Push Clicked: tracks")
                    .setLabel("" + Long.parseLong(deepLinkIdString))
                    .build());

        } else if (data.contains("albums")) {
            // Extracted the same way as the tracks id above, only keyed on albums; the artists
            // branch below follows the same pattern.
            deepLinkIdString = data.substring(data.indexOf("albums"));
            if (deepLinkIdString.contains("-")) {
                deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1, deepLinkIdString.indexOf("-"));
            } else {
                deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1);
            }
            SidebarActivity.deepLinkType = 1;
            SidebarActivity.deepLinkId = Long.parseLong(deepLinkIdString);
            SidebarActivity.shouldDeepLink = 1;
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("Push Clicked: albums")
                    .setLabel("" + Long.parseLong(deepLinkIdString))
                    .build());

        } else if (data.contains("artists")) {
            deepLinkIdString = data.substring(data.indexOf("artists"));
            if (deepLinkIdString.contains("-")) {
                deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1, deepLinkIdString.indexOf("-"));
            } else {
                deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1);
            }
            SidebarActivity.deepLinkType = 2;
            SidebarActivity.deepLinkId = Long.parseLong(deepLinkIdString);
            SidebarActivity.shouldDeepLink = 1;
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("Push Clicked: artists")
                    .setLabel("" + Long.parseLong(deepLinkIdString))
                    .build());

        } else if (data.contains("playlists")) {
            // A playlist link carries the owner's name after profiles or, failing that, users; for
            // example, .../users/someuser/playlists/77 gives someuser and id 77. If neither
            // keyword is present, or no / follows the name, substring throws and the catch below
            // handles it.
            if (data.contains("profiles")) {
                deepLinkUsernameString = data.substring(data.indexOf("profiles"));
            } else {
                deepLinkUsernameString = data.substring(data.indexOf("users"));
            }
            deepLinkUsernameString = deepLinkUsernameString.substring(deepLinkUsernameString.indexOf("/") + 1);
            deepLinkUsernameString = deepLinkUsernameString.substring(0, deepLinkUsernameString.indexOf("/"));
            deepLinkIdString = data.substring(data.indexOf("playlists"));
            deepLinkIdString = deepLinkIdString.substring(deepLinkIdString.indexOf("/") + 1);
            SidebarActivity.deepLinkType = 3;
            SidebarActivity.deepLinkId = Long.parseLong(deepLinkIdString);
            SidebarActivity.deepLinkUsername = deepLinkUsernameString;
            SidebarActivity.shouldDeepLink = 1;

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("Push Clicked: playlists")
                    .setLabel("" + Long.parseLong(deepLinkIdString))
                    .build());
        }
        } catch (RuntimeException e) {
            // shouldDeepLink is set only after the id parses, so a link that fails is never
            // flagged, even if deepLinkType was already written.
            LOG.error(e, "failed handling deep link");
        }
    }

    /**
     * Shows a non-cancelable progress dialog in onPreExecute and runs
     * moveContentToCorrectStructure on the background thread. It then dismisses the dialog and
     * calls the callback on the UI thread, where checkStorage continues.
     */
    private class MoveContentTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        private Context mContext;
        private MoveContentCallback mCallback;

        public MoveContentTask(Context context, MoveContentCallback callback) {
            mContext = context;
            mCallback = callback;
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(getString(com.melratix.library.R.string.app_name));
            mProgressDialog.setMessage(getString(R.string.directory_reconstruction));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            moveContentToCorrectStructure(mContext);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            if (mCallback != null) {
                mCallback.onFinish();
            }
        }
    }

    /**
     * Called once on the UI thread after the move finishes, whether or not any file was moved.
     */
    public interface MoveContentCallback {
        public void onFinish();
    }

    /**
     * Runs syncTracksToCorrectStorage in the background with the medium captured at construction.
     * It then calls the callback on the UI thread, which continues at shouldCheckVersion.
     */
    private class SyncContentTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        private Context mContext;
        private int mStorageMedium;
        private SyncContentCallback mCallback;

        public SyncContentTask(Context context, int storageMedium, SyncContentCallback callback) {
            mContext = context;
            mCallback = callback;
            mStorageMedium = storageMedium;
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(getString(com.melratix.library.R.string.app_name));
            mProgressDialog.setMessage(getString(R.string.sync_tracks));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null) {
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            syncTracksToCorrectStorage(mContext, mStorageMedium);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                }
            }
            if (mCallback != null) {
                mCallback.onFinish();
            }
        }
    }

    /**
     * Called once on the UI thread after the sync pass ends, even if some files could not be
     * moved.
     */
    public interface SyncContentCallback {
        public void onFinish();
    }
}

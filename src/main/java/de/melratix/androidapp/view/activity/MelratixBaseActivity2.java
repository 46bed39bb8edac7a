/*
 * Abstract base activity that the app's screens extend to share setup, media handling, download
 * notifications and account refreshes. onCreate locks portrait, injects dependencies through the
 * application and builds the shared bitmap cache on a worker thread; onStart and onStop pair the
 * analytics session, audio focus, media-button receiver and event-bus registration. onResume and
 * onPause bind and release the player controller and, while downloads are active outside
 * background mode, swap notification 1001 between a downloading and a paused state. onResume also
 * turns preferences into the static quality strings and starts worker threads for the profile
 * image, profile summary and offline-device registration. Several public static fields and the
 * shared editor field are written here and read from other threads and classes.
 */
package de.melratix.androidapp.view.activity;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.api.impl.OfflineDeviceParser;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.impl.DefaultDownloadDb;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import de.melratix.androidapp.playerservice.RemoteControlReceiver;
import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.util.PlayerControllerProvider;
import de.melratix.androidapp.util.MelratixService2;
import de.melratix.androidapp.view.fragment.AlbumsFragment;
import de.melratix.androidapp.view.fragment.DownloadQueueFragment;
import de.melratix.androidapp.view.fragment.PlaylistsFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import de.melratix.androidapp.view.util.FontUtils;

import domain.exceptions.ApiException;

import events.Bus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

import uk.co.senab.bitmapcache.BitmapLruCache;

public abstract class MelratixBaseActivity2 extends ActionBarActivity {
    private static final String TAG = MelratixBaseActivity2.class
            .getSimpleName();
    /**
     * Each holds "high" or "low", derived from preferences in every onResume; both are null until
     * the first onResume of any subclass.
     */
    public static String CurrentDownloadQuality, CurrentStreamQuality;
    public static Boolean ResetBuilder = false;
    public static Boolean Reset = false;
    public static int AppState = 0;
    /**
     * Bound in onResume and released in onPause, and only when startPlayerControllerProvider is
     * true.
     */
    private final PlayerControllerProvider playerControllerProvider = new PlayerControllerProvider();
    /**
     * Lets anonymous threads, listeners and dialogs reach this instance without a qualified this.
     */
    public final MelratixBaseActivity2 activity = this;

    /**
     * Profile summary list written by getProfileSummary on a worker thread; it is static, so every
     * activity instance shares it, and a null API result replaces it with null.
     */
    public static ImmutableList<String> Counts;
    public static String Query;
    /**
     * Built asynchronously by onCreate, so it stays null until that thread finishes and keeps its
     * earlier value if building throws; each onCreate replaces it.
     */
    public static BitmapLruCache mCache;
    /**
     * Reassigned by several methods, including worker threads and dialog callbacks, so it holds
     * whichever editor was created last.
     */
    public SharedPreferences.Editor editor;
    /**
     * pref opens the "ProfileImagePref" file and pref3 the "UpgradePrefs" file; both are reopened
     * in onResume.
     */
    public SharedPreferences pref, pref3;

    /**
     * This and the other injected fields are filled by the Injector call in onCreate and are null
     * before it.
     */
    @Inject
    protected AuthenticationManager authenticationManager;

    @Inject
    protected Analytics analytics;
    @Inject
    DownloadManager downloadManager;
    @Inject
    DefaultMelratixApi api;
    @Inject
    DefaultDownloadDb defaultDownloadDb;
    @Inject
    DownloadDb downloadDb;
    @Inject
    NotificationManager notificationManager;
    @Inject
    SharedPreferences sharedPreferences;
    /**
     * Two fields get the same injected type: onResume reads background mode through settings and
     * offline mode through uiSettings.
     */
    @Inject
    UiSettings uiSettings;
    @Inject
    UiSettings settings;
    @Inject
    protected Bus bus;
    @Inject
    Connectivity connectivity;
    @Inject
    PermissionPolicy permissions;
    /**
     * Driven by afChangeListener when audio focus changes.
     */
    @Inject
    PlayerStateMachine sm;
    /**
     * Assigned in onStart and used again by onDestroy to give up audio focus.
     */
    private AudioManager am;

    /**
     * Emptied and refilled on every storeDateAndRegisterStatusForOfflineplayback call.
     */
    Vector<String> RegisteredDeviceIdentifiers = new Vector<String>();
    /**
     * Receives fully qualified fragment class names in each onCreate.
     */
    Vector<String> profilefragments = new Vector<String>();

    /**
     * Decides whether onResume and onPause manage the player controller and the download
     * notification at all.
     */
    private final boolean startPlayerControllerProvider;

    protected MelratixBaseActivity2(boolean startPlayerControllerProvider) {
        this.startPlayerControllerProvider = startPlayerControllerProvider;
    }

    /**
     * Subclasses using this constructor get the player controller and notification handling.
     */
    protected MelratixBaseActivity2() {
        this(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection must run before onStart, which dereferences analytics and bus; the fragment
        // list and portrait lock come first.
        super.onCreate(savedInstanceState);
        profilefragments.add("de.melratix.androidapp.view.fragment.MessageBoardFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.FavouritesFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.MyPlaylistsFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.DashboardFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.FanListFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.ProfileChartsFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.FavouriteArtistsFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.FavouriteAlbumsFragment");
        profilefragments.add("de.melratix.androidapp.view.fragment.FavouriteTracksFragment");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((Injector) getApplication()).inject(this);

        // Before Honeycomb the decor view is handed to FontUtils so the whole view tree gets the
        // Roboto font.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            FontUtils.setRobotoFont(this, decorView);
        }


        // Cache setup touches the disk, so it runs off the main thread; Looper.prepare lets code
        // on this thread create Handlers.
        Thread t = new Thread() {
            public void run() {
                Looper.prepare();

                try {
                    File diskCacheLocation;
                    // The external cache directory is used when external storage is mounted,
                    // otherwise the internal one; if getExternalCacheDir still returns null, the
                    // exception is caught below and mCache is not replaced.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        diskCacheLocation = new File(getExternalCacheDir().getPath());
                    } else {
                        diskCacheLocation = new File(activity.getCacheDir().getPath());
                    }
                    BitmapLruCache.Builder cacheBuilder = new BitmapLruCache.Builder();
                    // The library sizes the memory cache from the heap size and backs it with the
                    // disk cache chosen above.
                    cacheBuilder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
                    cacheBuilder.setDiskCacheEnabled(true).setDiskCacheLocation(diskCacheLocation);
                    mCache = cacheBuilder.build();
                } catch (Exception e) {
                    // Failures are only logged, so callers of mCache must handle null.
                    Log.i("CACHETEST", "Exception: " + e);
                }

            }
        };
        t.start();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed by onEndSession in onStop.
        analytics.onStartSession(this);
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Asks for lasting focus on the music stream; the media-button receiver is registered
            // only when focus is granted.
            int result = am.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (am != null)
                    am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
            }
        } catch (Exception e) {
        }
        // Matched by the unregister in onStop, so bus events reach this activity only between
        // onStart and onStop.
        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Gives up focus with the same listener object that requested it; exceptions, including am
        // never having been set, are ignored.
        try {
            am.abandonAudioFocus(afChangeListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, reversing the order used in onStart.
        bus.unregister(this);
        analytics.onEndSession(this);
        super.onStop();
    }

    /**
     * One-shot flag passed to handlers so that only one of them claims a back press.
     */
    public static class BackPressedEvent {
        private boolean handled;

        public boolean isHandled() {
            return handled;
        }

        /**
         * Preconditions.checkState throws IllegalStateException if the event was already marked,
         * so a second handler cannot claim it.
         */
        public void markHandled() {
            Preconditions.checkState(!handled);
            handled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (startPlayerControllerProvider) {
            playerControllerProvider
                    .onResume(this);


            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);


            String Model = android.os.Build.MODEL;

            // The notification is shown only when the download queue is non-empty and background
            // mode is off; it reuses id 1001, so it replaces the paused notification that onPause
            // posts.
            if (!downloadManager.getActiveDownloads().isEmpty() && !settings.isBackgroundModeActive()) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setContentTitle(getString(R.string.downloading_track));
                builder.setTicker(getString(R.string.starting_download));
                // From API 21 the noti_24 drawable serves as both icons, below it the app icon
                // does.
                if (Build.VERSION.SDK_INT >= 21) {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.noti_24);
                    builder.setLargeIcon(LargeNotificationIcon);
                    builder.setSmallIcon(R.drawable.noti_24);
                } else {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_melratix);
                    builder.setLargeIcon(LargeNotificationIcon);
                    builder.setSmallIcon(R.drawable.icon_melratix);

                }
                builder.setOnlyAlertOnce(true);
                builder.setOngoing(true);

                // With a track in progress the notification shows an indeterminate bar (max 0,
                // progress 0, indeterminate true) and "artist - title"; otherwise it has title and
                // ticker only.
                if (DownloadService.downloadingTrack != null) {
                    builder.setProgress(0, 0, true);
                    builder.setContentText(DownloadService.downloadingTrack.getArtist().getName() + " - " + DownloadService.downloadingTrack.getTitle());
                }


                Intent notificationIntent = new Intent(this, SidebarActivity.class);
                notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());

                // Request code 1001 with FLAG_UPDATE_CURRENT makes an existing matching
                // PendingIntent take the new extras, so a tap opens SidebarActivity on the
                // download queue fragment.
                PendingIntent pending = PendingIntent.getActivity(this, 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(pending);

                // DownloadService receives the "PauseAction" action when the pause button is
                // tapped.
                Intent stopIntent = new Intent(this, DownloadService.class).setAction("PauseAction");
                PendingIntent pausePendingIntent = PendingIntent.getService(this, 1001, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.notification_pause, getString(R.string.pause_downloading), pausePendingIntent);


                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(1001, builder.build());

                // Cleared here and set again in onPause, so the paused flag follows the foreground
                // state.
                downloadManager.setDownloadingPaused(false);
            }
        }
        // Reopened on each resume; the profile image thread below writes through it.
        pref = getSharedPreferences("ProfileImagePref", MODE_PRIVATE);


        // The boolean preference becomes a string: true gives "high"; false or a missing key gives
        // "low".
        Boolean High = Boolean.valueOf(sharedPreferences.getBoolean("high_track_download", false));
        if (High) {
            CurrentDownloadQuality = "high";
        } else {
            CurrentDownloadQuality = "low";
        }
        Log.i(TAG, CurrentDownloadQuality);

        try {

            // The stream value set here is what upgradeOfflineTracks receives further down.
            Boolean Highs = Boolean.valueOf(sharedPreferences.getBoolean("high_track_stream", false));
            if (Highs) {
                CurrentStreamQuality = "high";
            } else {
                CurrentStreamQuality = "low";
            }
            Log.i(TAG, CurrentStreamQuality);
        } catch (Exception e) {
        }

        // Only runs with a logged-in user; a failed download returns null and stores
        // ImageAvailable 0 instead of 1.
        if (authenticationManager.getUser() != null) {
            Thread t2 = new Thread() {
                public void run() {
                    Looper.prepare();
                    Bitmap Artwork = getBitmapFromURL("https://media.example/photos/users/" + authenticationManager.getUser().getUsername() + "/160.jpg?no_placeholders=true");
                    if (Artwork != null) {
                        authenticationManager.setImage(Artwork);
                        editor = pref.edit();
                        editor.putInt("ImageAvailable", 1);
                        editor.apply(); // commit changes
                    } else {
                        editor = pref.edit();
                        editor.putInt("ImageAvailable", 0);
                        editor.apply(); // commit changes
                    }

                }

            };
            t2.start();
        }
        // Both network calls run only when offline mode is off and the device is online; they
        // share one thread, so registration starts after the summary call returns.
        if (!uiSettings.isOfflineModeActive()) {
            if (connectivity.isOnline()) {
                Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();
                        MelratixBaseActivity2.this.getProfileSummary();
                        storeDateAndRegisterStatusForOfflineplayback();
                    }
                };
                t.start();
            }
        }

        pref3 = getSharedPreferences("UpgradePrefs", MODE_PRIVATE);

        // One-time migration: once upgradeOfflineTracks succeeds it stores upgrade_offline as true
        // and this branch is skipped afterwards; it runs on the main thread.
        Boolean Upgraded = pref3.getBoolean("upgrade_offline", false);
        if (!Upgraded) {
            upgradeOfflineTracks(MelratixBaseActivity2.CurrentStreamQuality);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirror of onResume: it releases the controller and swaps notification 1001 to a paused
        // state with a resume action.
        if (startPlayerControllerProvider) {
            playerControllerProvider
                    .onPause(this);

            if (!downloadManager.getActiveDownloads().isEmpty() && !settings.isBackgroundModeActive()) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setContentTitle("Downloads Paused");
                builder.setTicker(getString(R.string.pausing_download));
                if (Build.VERSION.SDK_INT >= 21) {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.noti_24);
                    builder.setLargeIcon(LargeNotificationIcon);
                    builder.setSmallIcon(R.drawable.noti_24);
                } else {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_melratix);
                    builder.setLargeIcon(LargeNotificationIcon);
                    builder.setSmallIcon(R.drawable.icon_melratix);

                }
                builder.setOnlyAlertOnce(true);
                builder.setOngoing(true);


                Intent notificationIntent = new Intent(this, SidebarActivity.class);
                notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());

                // Request code 0 and flags 0 differ from onResume, so a matching existing
                // PendingIntent is returned unchanged.
                PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                builder.setContentIntent(pending);

                // DownloadService receives the "StartAction" action when the resume button is
                // tapped.
                Intent stopIntent = new Intent(this, DownloadService.class).setAction("StartAction");
                PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
                builder.addAction(R.drawable.download_play, getString(R.string.resume_downloading), pausePendingIntent);


                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(1001, builder.build());

                // Marks downloading as paused while the activity is not in front; onResume clears
                // it.
                downloadManager.setDownloadingPaused(true);
            }

        }
    }


    public final boolean isPlayerControllerBound() {
        // Delegates to the provider; it can only be bound after onResume has run with the provider
        // enabled.
        return playerControllerProvider.isBound();
    }

    public final PlayerController getPlayerController() {
        return playerControllerProvider.getPlayerController();
    }

    @Override
    public final void onBackPressed() {

        // The close prompt appears for a deep-link guest, or on the task's root activity with an
        // empty fragment back stack; otherwise the back press closes an open filter first.
        if (SidebarActivity.isdeeplinkguest == true || (this.isTaskRoot() && activity.getSupportFragmentManager().getBackStackEntryCount() == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Close");
            builder.setMessage("Would you like to close the app?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeApp();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.create().show();
        } else {
            // Any exception while checking or dismissing filters falls back to the default back
            // behaviour.
            try {
                if (TrackListFragment.filtershowing == true || AlbumsFragment.filtershowing == true || PlaylistsFragment.filtershowing == true) {
                    SidebarActivity.DismissFilters(this);
                } else {
                    super.onBackPressed();
                }
            } catch (Exception e) {
                super.onBackPressed();
            }

        }
    }

    /**
     * Stops both services and clears every notification, including the ongoing download one,
     * before the activity finishes and the process exits.
     */
    private void closeApp() {
        stopService(new Intent(this,
                DownloadService.class));
        stopService(new Intent(this,
                MelratixService2.class));

        notificationManager.cancelAll();
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    @Deprecated
    protected void switchToMainActivity() {
        final MelratixBaseActivity2 activity = this;
        Thread t = new Thread() {
            public void run() {
                Looper.prepare();
                Bitmap Artwork = null;
                try {
                    Artwork = getBitmapFromURL("https://media.example/photos/users/" + authenticationManager.getUser().getUsername() + "/160.jpg?no_placeholders=true");
                } catch (Exception e) {

                }
                if (Artwork != null) {
                    authenticationManager.setImage(Artwork);
                    pref = ((Activity) activity).getSharedPreferences("ProfileImagePref",
                            MODE_PRIVATE);
                    editor = pref.edit();
                    editor.putInt("ImageAvailable", 1);
                    editor.apply(); // commit changes
                } else {
                    pref = ((Activity) activity).getSharedPreferences("ProfileImagePref",
                            MODE_PRIVATE);
                    editor = pref.edit();
                    editor.putInt("ImageAvailable", 0);
                    editor.apply(); // commit changes
                }

            }
        };
        t.start();
        // The intent goes out without waiting for the image thread; CLEAR_TOP removes activities
        // above an existing SidebarActivity.
        Intent intent = new Intent(this, SidebarActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    @Deprecated
    protected void switchToLoginAgainActivity() {
        Intent loginActivity = new Intent(this, LoginActivity.class);
        // Extra "loggedout" set to 1 tells LoginActivity how it was reached.
        loginActivity.putExtra("loggedout", 1);
        startActivity(loginActivity);
        finish();
    }

    @Deprecated
    protected void switchToLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void RegisterClick(View view) {

    }

    public void LoginClick(View view) {
        // Clears the guest flag, then sets shouldDeepLink for dltype 1 or shouldNotify for dltype
        // 2; any other dltype sets neither.
        SidebarActivity.isdeeplinkguest = false;
        if (SidebarActivity.dltype == 1) {
            SidebarActivity.shouldDeepLink = 1;
        } else if (SidebarActivity.dltype == 2) {
            SidebarActivity.shouldNotify = 1;
        }
        switchToLoginActivity();
    }

    public void FacebookLoginClick(View view) {
        SidebarActivity.isdeeplinkguest = false;
        // Same as LoginClick, with autofacebooklogin also set to 1.
        SidebarActivity.autofacebooklogin = 1;
        if (SidebarActivity.dltype == 1) {
            SidebarActivity.shouldDeepLink = 1;
        } else if (SidebarActivity.dltype == 2) {
            SidebarActivity.shouldNotify = 1;
        }
        switchToLoginActivity();
    }

    /**
     * Null dates return "0" without the suffix; otherwise the difference becomes whole hours by
     * integer division, full days are counted, and leftover hours round up a day.
     */
    public static String getDaysDifferencefloat(Date fromDate, Date toDate) {
        String Days;
        if (fromDate == null || toDate == null)
            return "0";
        long diff = toDate.getTime() - fromDate.getTime();
        long hours = (diff / 3600000);
        int testdays = 0;
        // Example: 50 hours gives 2 days with 2 hours left, so "3 Days"; exactly 48 hours gives "2
        // Days"; 30 minutes or a negative difference gives "0 Days".
        while (hours >= 24) {
            hours -= 24;
            testdays++;
        }

        if (hours > 0) {
            testdays++;
            Days = testdays + " Days";
        } else {

            Days = testdays + " Days";

        }

        return Days;
    }

    /**
     * Blocking network call, so callers run it on worker threads; it returns null on IOException
     * or when the stream cannot be decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        InputStream input;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();

        } catch (IOException e) {

        } finally {
            // The connection is disconnected whether or not the download succeeded.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;

    }

    /**
     * Pauses or resumes through the state machine's numeric messages depending on player status;
     * focus changes other than transient loss and gain are ignored.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // A transient loss sends message 3 only while playing, and regaining focus sends
            // message 11 only while paused.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (sm.getPlayerStatus() == PlayerStatus.Playing) {
                    sm.sendMessage(3);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback
                if (sm.getPlayerStatus() == PlayerStatus.Paused) {
                    sm.sendMessage(11);
                }
            }
        }
    };

    /**
     * Blocking API call made from the onResume worker thread; ApiException and
     * NullPointerException are swallowed, leaving Counts as the call left it.
     */
    public void getProfileSummary() {

        try {
            final User user = authenticationManager.getUser();

            if (user != null) {
                Counts = api.getProfileSummary(user.getUsername());

                pref = getSharedPreferences("ProfileImagePref", MODE_PRIVATE);

                if (Counts != null) {

                    // Index 6 equal to "1" shows a rejection dialog once; SeenMessage 1 suppresses
                    // repeats, and any other value resets it to 0 so a later rejection shows
                    // again.
                    if (Counts.get(6).equals("1")) {
                        if (pref.getInt("SeenMessage", 0) != 1) {
                            final MelratixBaseActivity2 activity = this;
                            // Dialogs must be built on the UI thread, so the dialog is posted
                            // there from this worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
                                    builder.setTitle("Profile Image");
                                    builder.setMessage("Your profile picture was rejected, please upload a new Profile picture");
                                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Only the Okay button records the message as seen, so
                                            // dismissing it any other way shows it again on the
                                            // next summary.
                                            editor = pref.edit();
                                            editor.putInt("SeenMessage", 1);
                                            editor.apply(); // commit changes
                                        }

                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }
                    } else {
                        editor = pref.edit();
                        editor.putInt("SeenMessage", 0);
                        editor.apply(); // commit changes
                    }
                }
            }
        } catch (ApiException | NullPointerException e) {
        }

    }

    public void storeDateAndRegisterStatusForOfflineplayback() {
        Log.i(TAG, "storeDateAndRegisterStatusForOfflineplayback");

        // Both lists are emptied first; the parser's static list is then copied after
        // getOfflineDevices, so only the latest call's results count.
        RegisteredDeviceIdentifiers.clear();
        OfflineDeviceParser.DeviceIdentifiers.clear();

        try {
            api.getOfflineDevices();
            RegisteredDeviceIdentifiers.addAll(OfflineDeviceParser.DeviceIdentifiers);
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Registered when this device's ANDROID_ID is in the list: it stores the flag and the
            // current time in milliseconds; otherwise only the flag is set to false, and the last
            // date stays.
            if (RegisteredDeviceIdentifiers.contains(android_id)) {
                Log.i(TAG, "SETTING REGISTERED TO TRUE");
                // commit writes synchronously, which is acceptable because this method runs on the
                // worker thread.
                sharedPreferences.edit().putBoolean("registered_device", true).commit();

                Date currentDate = new Date();
                Log.i(TAG, "ADDING DATE: " + currentDate.getTime());
                sharedPreferences.edit().putLong("last_registered_date", currentDate.getTime()).commit();
            } else {
                Log.i(TAG, "SETTING REGISTERED TO FALSE");
                sharedPreferences.edit().putBoolean("registered_device", false).commit();
            }
        } catch (ApiException e) {
            Log.i(TAG, "Exception: " + e);
        }
        editor.apply();
    }

    /**
     * The parameter goes to the database as the quality for downloaded tracks with no known
     * quality.
     */
    public void upgradeOfflineTracks(String DownloadedQuality) {
        Log.i(TAG, "Upgrading Offline Quality");
        pref3 = getSharedPreferences("UpgradePrefs", MODE_PRIVATE);
        editor = pref3.edit();
        try {
            downloadDb.updateDownloadedTracksWithoutKnownQuality(DownloadedQuality);
            // The flag is stored only when the database update does not throw, so a failed upgrade
            // is retried on the next onResume.
            pref3.edit().putBoolean("upgrade_offline", true).apply();
        } catch (Exception e) {
            Log.i(TAG, "Exception: " + e);
        }
    }
}

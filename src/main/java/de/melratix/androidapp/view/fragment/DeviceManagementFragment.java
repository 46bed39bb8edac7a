/*
 * Shows the account's registered offline devices in three slots and lets the user reset that list
 * or register the current device. On resume it checks network and offline mode, and only when both
 * allow it runs RefreshOperation, which fetches the device list and reset count off the UI thread
 * and passes them to UpdateUI. ResetOperation and RegisterOperation start from confirmation
 * dialogs, and each runs a new RefreshOperation when it ends so the screen shows the change.
 * Results move from the API layer to this screen through static fields on the parser classes, so
 * those fields are cleared or reset before each call and read right after it.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DeviceParser;
import de.melratix.androidapp.model.api.impl.OfflineDeviceParser;
import de.melratix.androidapp.model.api.impl.ResetCountParser;
import de.melratix.androidapp.model.api.impl.SuccessParser;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.util.EntityViewLauncher;

import domain.exceptions.ApiException;

import java.util.Date;
import java.util.Vector;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

public class DeviceManagementFragment extends Fragment {
    public static String TAG = "DeviceManagementFragment";

    /**
     * Static, so every instance of this fragment and all three background tasks share the same API
     * object; it must be set before any task runs.
     */
    public static MelratixApi api;
    Button btnResetOfflineDevices;
    Button btnRegisterCurrentDevice;
    TextView tvResetOfflineDevices;
    TextView tvRegisterCurrentDevice;
    TextView tvDevice1Name;
    TextView tvDevice1Date;
    TextView tvDevice2Name;
    TextView tvDevice2Date;
    TextView tvDevice3Name;
    TextView tvDevice3Date;
    TextView tvDeviceMsg;

    /**
     * Filled by RefreshOperation on a background thread from the parser's static lists; UpdateUI
     * copies them before handing them to the UI thread.
     */
    Vector<String> DeviceNames = new Vector<String>();
    Vector<String> DeviceDates = new Vector<String>();
    /**
     * Holds the ANDROID_ID values of registered devices; the register button is shown only when
     * the current device's id is missing here.
     */
    Vector<String> RegisteredDeviceIdentifiers = new Vector<String>();

    Activity activity;

    /**
     * Reassigned on every UpdateUI call to the file holding the last online time and the
     * registration flag.
     */
    public SharedPreferences pref2;
    public SharedPreferences.Editor editor;
    /**
     * Holds the most recent connectivity popup built by either Show...Popup method.
     */
    AlertDialog dialog = null;

    ProgressDialog loadingdialog = null;
    ProgressDialog resetdialog = null;
    ProgressDialog registerdialog = null;

    /**
     * Injected in onCreate, so it is null until then; RegisterOperation stores the last
     * registration time here.
     */
    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    Connectivity connectivity;

    @Inject
    UiSettings uiSettings;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up later in onActivityCreated, once the
        // fragment's view is attached to the activity.
        return inflater.inflate(R.layout.device_management, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector) getActivity().getApplication()).inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        tracker.setScreenName("Device Management");
        // Advertising id collection is switched on only when this flag equals exactly 1; any other
        // value leaves it off.
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1){
            tracker.enableAdvertisingIdCollection(true);
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Views are found through the activity rather than the fragment's own view, which works
        // because the inflated layout is already part of the activity's hierarchy at this point.
        btnResetOfflineDevices = (Button) getActivity().findViewById(R.id.btnResetOfflineDevices);
        btnRegisterCurrentDevice = (Button) getActivity().findViewById(R.id.btnRegisterCurrentDevice);
        tvResetOfflineDevices = (TextView) getActivity().findViewById(R.id.tvResetOfflineDevices);
        tvRegisterCurrentDevice = (TextView) getActivity().findViewById(R.id.tvRegisterCurrentDevice);
        tvDevice1Name = (TextView) getActivity().findViewById(R.id.device1Name);
        tvDevice1Date = (TextView) getActivity().findViewById(R.id.device1Date);
        tvDevice2Name = (TextView) getActivity().findViewById(R.id.device2Name);
        tvDevice2Date = (TextView) getActivity().findViewById(R.id.device2Date);
        tvDevice3Name = (TextView) getActivity().findViewById(R.id.device3Name);
        tvDevice3Date = (TextView) getActivity().findViewById(R.id.device3Date);
        tvDeviceMsg = (TextView) getActivity().findViewById(R.id.device_msg);

        btnResetOfflineDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowResetAlert();
            }
        });

        btnRegisterCurrentDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowRegisterAlert();
            }
        });

    }

    protected MelratixBaseActivity2 getMelratixBaseActivity() {
        // Throws ClassCastException if the host activity is not a MelratixBaseActivity2.
        return (MelratixBaseActivity2) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.device_management);

        // Checked in this order on every resume: no network shows one popup, offline mode shows
        // another, and only otherwise does a refresh run, so returning from a settings screen
        // retries the check.
        if(!connectivity.isOnline()){
            ShowNoNetworkPopup();
        }
        else if(uiSettings.isOfflineModeActive()){
            ShowDisabledConnectivityPopup();
        }
        else{
            new RefreshOperation().execute("");
        }

    }

    public void ShowNoNetworkPopup() {
        // Posted through runOnUiThread so it can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.connectivity_unavailable_title));
                builder.setMessage(activity.getString(R.string.no_network_desc));
                // OK leaves the screen through onBackPressed, since without a connection there is
                // nothing to show.
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onBackPressed();
                    }
                });

                builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system settings screen; the popup cannot be cancelled, so the
                        // user must pick one of the two buttons.
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                // Both cancel paths are disabled so back or an outside touch cannot dismiss the
                // popup and leave an empty device list on screen.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public void ShowDisabledConnectivityPopup() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.connectivity_unavailable_title));
                // Shown when the network is up but the app's own offline mode is on, so the
                // settings button opens the app's user settings instead of the system ones.
                builder.setMessage(activity.getString(R.string.disabled_connectivity_desc));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onBackPressed();
                    }
                });

                builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
                    }
                });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Loads the device list and reset count; whatever it gathers, even after a failure, is passed
     * to UpdateUI in the finally block.
     */
    private class RefreshOperation extends AsyncTask<String, Void, String> {
        private ProgressDialog progress;

        @Override
        protected String doInBackground(String... arg0) {

            // Defaults used when a request fails: no register button, empty reset count and
            // message, and zero devices, so all three slots show as available.
            Boolean showRegisterButton = false;
            String strResetCount = "";
            String strDeviceMsg = "";
            int intDeviceCount = 0;

            try {

                // Both this fragment's lists and the parser's static fields are emptied first so
                // values from an earlier refresh cannot show up when this fetch returns fewer or
                // no entries.
                RegisteredDeviceIdentifiers.clear();
                DeviceNames.clear();
                DeviceDates.clear();

                OfflineDeviceParser.DeviceNames.clear();
                OfflineDeviceParser.DeviceDates.clear();
                OfflineDeviceParser.DeviceIdentifiers.clear();
                OfflineDeviceParser.DeviceCount = "0";

                // Failures while fetching the device list are caught here, so only a failure in
                // the reset-count request reaches the outer catch and returns Failed.
                try {

                // Getting Device List
                    api.getOfflineDevices();

                // Reads the static lists that the parser filled during getOfflineDevices; this
                // only works because the call above runs synchronously on this thread.
                DeviceNames.addAll(OfflineDeviceParser.DeviceNames);
                DeviceDates.addAll(OfflineDeviceParser.DeviceDates);
                try{
                    // The count comes from the parser as a string; an empty, null or non-numeric
                    // value such as "abc" falls back to 0.
                    intDeviceCount = Integer.parseInt(OfflineDeviceParser.DeviceCount);
                }
                catch(NumberFormatException nfe){
                    intDeviceCount = 0;
                }


                RegisteredDeviceIdentifiers.addAll(OfflineDeviceParser.DeviceIdentifiers);
                String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Example: if the list holds two ids and neither matches this device's ANDROID_ID,
                // the result is true and the register button will be shown; if the fetch above
                // threw, it stays false.
                showRegisterButton = !RegisteredDeviceIdentifiers.contains(android_id);

                } catch (Exception e) {
                    // A failed list fetch only shows a toast and continues, so the reset-count
                    // request below still runs.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.generic_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Getting Reset Count
                api.getDeviceResetCount();
                // Like the device list, these values are read from static parser fields filled by
                // the call just before.
                strDeviceMsg = ResetCountParser.Message;
                strResetCount = ResetCountParser.DeviceCount;

            } catch (Exception e) {
                // The message is logged at info level and the user sees the generic error toast
                // below.
                Log.i(TAG, "Exception: " + e);
                // Reached when the reset-count request fails. The finally block still calls
                // UpdateUI, and onPostExecute then leaves the screen via onBackPressed.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                });
                return "Failed";
            }

            finally {
                // Runs on the background thread, but UpdateUI posts its work to the UI thread
                // itself, so calling it here is allowed.
                UpdateUI(intDeviceCount, showRegisterButton, strResetCount, strDeviceMsg);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the dialog opened in onPreExecute; a Failed result closes the screen
            // afterwards.
            progress.dismiss();
            if ("Failed".equals(result)) {
                activity.onBackPressed();
            }
        }

        @Override
        protected void onPreExecute() {
            // The same dialog is kept both in the task and in the fragment's loadingdialog field.
            progress = loadingdialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Asks for confirmation first; only OK starts the reset.
     */
    public void ShowResetAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.reset_offline_devices_confirm_msg);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                new ResetOperation().execute("");
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        builder.create().show();
    }

    private class ResetOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {

            try {
                // Cleared before the call because hasError is static; a 1 left from an earlier
                // request would otherwise show an error for this one.
                SuccessParser.hasError = 0;
                api.resetOfflineDevices();

                // The parser sets hasError to 1 when the reset response reports an error, and the
                // message shown is read from SuccessParser.error.
                if (SuccessParser.hasError == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            SuccessParser.hasError = 0;
                            Toast.makeText(getActivity().getApplicationContext(), SuccessParser.error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            SuccessParser.hasError = 0;
                            Toast.makeText(getActivity().getApplicationContext(), "Reset Successful", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }

            } catch (ApiException e) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            resetdialog.dismiss();
            // Refreshing after every reset attempt reloads the slots and the reset count, which
            // can hide the reset button.
            new RefreshOperation().execute("");
        }

        @Override
        protected void onPreExecute() {
            // Stored in a fragment field because onPostExecute dismisses it through that field.
            resetdialog = ProgressDialog.show(activity, "", "Resetting Devices. Please wait...", true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Same confirmation pattern as the reset dialog; OK starts a RegisterOperation.
     */
    public void ShowRegisterAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.register_current_offline_devices_confirm_msg);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                new RegisterOperation().execute("");
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        builder.create().show();
    }

    private class RegisterOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {

            try {
                String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The current device is registered under its ANDROID_ID with the device model as
                // its display name.
                String device_name = Build.MODEL;
                api.checkDevice(android_id, device_name);
                // Checked in order: a parser error wins, then a success flag, and anything else
                // counts as a generic failure.
                if (DeviceParser.hasError == 1) {
                    // Cleared right away so the next registration does not see this error; the
                    // error text itself is read later on the UI thread.
                    DeviceParser.hasError = 0;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), DeviceParser.error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } else if (DeviceParser.success) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), "Device either already exists or registered successfully",
                                    Toast.LENGTH_LONG).show();
                            Date currentDate = new Date();
                            Log.i(TAG, "ADDING DATE: " + currentDate.getTime());
                            // Saved as milliseconds since the epoch in the injected preferences;
                            // commit writes synchronously on the UI thread.
                            sharedPreferences.edit().putLong("last_registered_date", currentDate.getTime()).commit();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } catch (ApiException e) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            registerdialog.dismiss();
            // Refreshing after registration hides the register button once the server list
            // contains this device's id.
            new RefreshOperation().execute("");
        }

        @Override
        protected void onPreExecute() {
            registerdialog = ProgressDialog.show(activity, "", "Registering Device. Please wait...", true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


    /**
     * Can be called from any thread; all view and preference changes run inside runOnUiThread.
     */
    public void UpdateUI(int _intDeviceCount, boolean _shouldShowRegisterButton, String _strResetCount, String _strDeviceMsg) {


        final int intDeviceCount = _intDeviceCount;
        final boolean shouldShowRegisterButton = _shouldShowRegisterButton;
        final String strResetCount = _strResetCount;
        final String strDeviceMsg = _strDeviceMsg;
        // The device lists are copied so the UI thread reads a stable snapshot even if another
        // refresh clears the fields first.
        final Vector<String> DeviceNames = new Vector<String>(this.DeviceNames);
        final Vector<String> DeviceDates = new Vector<String>(this.DeviceDates);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final Date currentDate = new Date();

                pref2 = getActivity().getSharedPreferences("LastDateOnlinePref", Context.MODE_PRIVATE);
                editor = pref2.edit();
                // The current time is stored as the last moment the app was online; it is written
                // by the apply call further down together with the registration flag.
                editor.putLong("LastDateOnline", currentDate.getTime());

                // Every slot is reset to available first, so any count other than 1, 2 or 3 leaves
                // all three free.
                tvDevice1Name.setText("1. Available");
                tvDevice1Date.setText("");
                tvDevice2Name.setText("2. Available");
                tvDevice2Date.setText("");
                tvDevice3Name.setText("3. Available");
                tvDevice3Date.setText("");

                // The count picks how many slots are filled, so both lists must hold at least that
                // many entries; for example a count of 2 fills slots one and two and leaves the
                // third available.
                if (intDeviceCount == 1) {
                    tvDevice1Name.setText("1. " + DeviceNames.get(0));
                    tvDevice1Date.setText(DeviceDates.get(0));

                }
                else if (intDeviceCount == 2) {
                    tvDevice1Name.setText("1. " + DeviceNames.get(0));
                    tvDevice1Date.setText(DeviceDates.get(0));
                    tvDevice2Name.setText("2. " + DeviceNames.get(1));
                    tvDevice2Date.setText(DeviceDates.get(1));
                }
                else if (intDeviceCount == 3) {
                    tvDevice1Name.setText("1. " + DeviceNames.get(0));
                    tvDevice1Date.setText(DeviceDates.get(0));
                    tvDevice2Name.setText("2. " + DeviceNames.get(1));
                    tvDevice2Date.setText(DeviceDates.get(1));
                    tvDevice3Name.setText("3. " + DeviceNames.get(2));
                    tvDevice3Date.setText(DeviceDates.get(2));
                }


                // The registration flag saved here mirrors the button: visible means this device
                // is not in the list and is stored as not registered.
                if (shouldShowRegisterButton) {
                    editor.putBoolean("Registered", false);
                    btnRegisterCurrentDevice.setVisibility(Button.VISIBLE);
                    tvRegisterCurrentDevice.setVisibility(TextView.VISIBLE);
                } else {
                    editor.putBoolean("Registered", true);
                    btnRegisterCurrentDevice.setVisibility(Button.GONE);
                    tvRegisterCurrentDevice.setVisibility(TextView.GONE);
                }

                // One apply writes both the last online time and the registration flag.
                editor.apply();

                // A reset count of "2" hides the reset controls and adds the support text; any
                // other value, including an empty one after a failure, shows them.
                if(strResetCount.equals("2")){
                    btnResetOfflineDevices.setVisibility(Button.GONE);
                    tvResetOfflineDevices.setVisibility(TextView.GONE);
                    String support = "\n" + "\n" + getResources().getString(R.string.support);
                    // The endsWith check stops the support text from being appended again on each
                    // refresh.
                    if (!tvDeviceMsg.getText().toString().endsWith(support)) {
                        tvDeviceMsg.append(support);
                    }
                }
                else{
                    btnResetOfflineDevices.setVisibility(Button.VISIBLE);
                    tvResetOfflineDevices.setVisibility(TextView.VISIBLE);
                }

                // An empty message leaves the current text as it is; any other message replaces
                // the whole text view content.
                if(!strDeviceMsg.equals("")){
                    tvDeviceMsg.setText(strDeviceMsg);
                }

            }
        });

    }

}

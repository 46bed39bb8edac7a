/*
 * Started service that, on creation, opens the shared preferences into a static field and
 * registers the device with Google Cloud Messaging on an AsyncTask. It then sends the registration
 * id together with device_id through api. onBind returns null, so the service can be started but
 * not bound. device_id and api are static fields that are read here but never assigned in this
 * class.
 */
package push_notifications;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.api.MelratixApi;

import java.io.IOException;

public class MessageReceivingService extends Service {

    public static String TAG = "MessageReceivingService";
    private GoogleCloudMessaging gcm;
    public static SharedPreferences savedValues;
    public static String device_id;
    public static MelratixApi api;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String PREFS = getString(R.string.preferences);

        savedValues = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Above SDK 9 the handle is reopened with MODE_MULTI_PROCESS so values written by other
        // processes are reloaded; this replaces the first handle.
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = getSharedPreferences(PREFS, MODE_MULTI_PROCESS);
        }

        gcm = GoogleCloudMessaging.getInstance(this.getBaseContext());
        register();
    }

    private void register() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String registrationId;
                try {
                    Log.i(TAG, "doInBackground");
                    // register blocks on the network, which is why it runs in doInBackground; an
                    // IOException skips the server call and is only logged.
                    registrationId = gcm.register(getString(R.string.project_number));
                    Log.i(TAG, "registrationId received");
                    Log.i(TAG, "deviceID: " + device_id);
                    Log.i(TAG, "Registering on Rails");
                    try {
                        // Failures of the server call are caught on their own, so they are logged
                        // without being mistaken for a registration error.
                        api.RegisterForPushNotifications(registrationId,device_id);
                    } catch (Exception e) {
                        Log.i(TAG, "Exception 1: " + e);
                    }
                } catch (IOException e) {
                    Log.i(TAG, "Registration Error: " + e.getMessage());
                }
                return true;
            }
        }.execute(null, null, null);
    }

}

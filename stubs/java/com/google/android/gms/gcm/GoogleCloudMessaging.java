/*
 * Stand-in for GoogleCloudMessaging of Google Play services GCM, which no served package provides.
 * It reaches no server: register makes a registration id on this machine, once per set of sender
 * ids, and keeps it in the app's private preferences, so that later calls give the same id. No
 * message ever arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFERENCES = "gcm_stand_in";
    private static GoogleCloudMessaging instance;

    private final SharedPreferences preferences;

    private GoogleCloudMessaging(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("No sender id");
        }
        final String key = "registration_id:" + TextUtils.join(",", senderIds);
        String registrationId = preferences.getString(key, null);
        if (registrationId == null) {
            registrationId = "local-" + UUID.randomUUID().toString();
            preferences.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }
}

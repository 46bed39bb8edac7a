/*
 * Stand-in for CastDevice of Google Play services cast, which no served package provides. A cast
 * device here is a receiver on this machine that sends nothing anywhere: it is known by the id that
 * a media route's extras carry (the stand-in MediaRouter's cast route gives one), and it keeps the
 * receiver's state: the running application and its session, the volume, the media player loaded
 * on it and the message channels the sender has opened.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CastDevice {

    /** Extras keys of a cast media route; the stand-in MediaRouter writes the same strings. */
    private static final String EXTRA_DEVICE_ID = "cast-device-id";
    private static final String EXTRA_FRIENDLY_NAME = "cast-device-name";

    private static final Map<String, CastDevice> DEVICES = new HashMap<String, CastDevice>();

    private final String deviceId;
    private final String friendlyName;
    String runningApplicationId;
    String sessionId;
    double volume = 0.5;
    RemoteMediaPlayer mediaPlayer;
    final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** The device that the route extras name, the same object each time; null if they name none. */
    public static CastDevice getFromBundle(Bundle extras) {
        final String id = extras == null ? null : extras.getString(EXTRA_DEVICE_ID);
        if (id == null) {
            return null;
        }
        synchronized (DEVICES) {
            CastDevice device = DEVICES.get(id);
            if (device == null) {
                device = new CastDevice(id, extras.getString(EXTRA_FRIENDLY_NAME, id));
                DEVICES.put(id, device);
            }
            return device;
        }
    }

    /** Hands a message on the namespace to the callback the sender opened for it, if any. */
    void deliver(String namespace, String message) {
        final Cast.MessageReceivedCallback callback = channels.get(namespace);
        if (callback != null) {
            callback.onMessageReceived(this, namespace, message);
        }
    }

    @Override
    public String toString() {
        return friendlyName + " (" + deviceId + ")";
    }
}

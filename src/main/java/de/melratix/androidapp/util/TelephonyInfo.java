package de.melratix.androidapp.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads the device id of the first SIM slot on phones with more than one slot.
 */
public final class TelephonyInfo {

    private final TelephonyManager telephonyManager;

    private TelephonyInfo(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Slot counts are known from API 23 on; older phones count as single-SIM.
     */
    public boolean isDualSIM() {
        return Build.VERSION.SDK_INT >= 23 && telephonyManager.getPhoneCount() > 1;
    }

    public String getImeiSIM1() {
        return telephonyManager.getDeviceId(0);
    }
}

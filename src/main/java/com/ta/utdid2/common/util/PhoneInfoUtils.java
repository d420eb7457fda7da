/*
 * Reads the IMEI and the IMSI through TelephonyManager. A missing service, a null id and a
 * RuntimeException all map to the empty string.
 */
package com.ta.utdid2.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device ids from the telephony service; "" where the platform gives none (no permission, no SIM).
 */
public class PhoneInfoUtils {

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }
}

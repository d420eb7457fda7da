/*
 * e writes at error level under the tag httpdns and drops the message entirely while DebugSwitch
 * is off.
 */
package com.alibaba.sdk.android.httpdns;

import android.util.Log;

/** The DNS SDK's log, written while debugging is on (DebugSwitch). */
public class HttpDnsLog {
    private static final String TAG = "httpdns";

    public static void e(String msg) {
        if (DebugSwitch.isEnabled()) {
            Log.e(TAG, msg);
        }
    }
}

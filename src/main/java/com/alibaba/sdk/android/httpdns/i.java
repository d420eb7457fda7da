package com.alibaba.sdk.android.httpdns;

import android.util.Log;

/** The DNS SDK's log, written while debugging is on (b_2). */
public class i {
    private static final String TAG = "httpdns";

    public static void e(String msg) {
        if (b_2.a()) {
            Log.e(TAG, msg);
        }
    }
}

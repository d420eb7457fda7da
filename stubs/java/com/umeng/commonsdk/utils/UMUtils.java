/*
 * Stand-in for the analytics SDK's utilities (not in this build). The analytics SDK's push device
 * token is only known when that SDK runs; without it there is none.
 */
package com.umeng.commonsdk.utils;

import android.content.Context;

public class UMUtils {

    public static String getDeviceToken(Context context) {
        return null;
    }
}

/*
 * Stand-in for the outside UMID device-id SDK (not available): there is no UMID service, so the
 * security token is always empty and starting its task does nothing.
 */
package com.alipay.apmobilesecuritysdk.otherid;

import android.content.Context;

public final class UmidSdkWrapper {

    public static String getSecurityToken(Context context) {
        return "";
    }

    public static void startUmidTaskSync(Context context, int mode) {
    }
}

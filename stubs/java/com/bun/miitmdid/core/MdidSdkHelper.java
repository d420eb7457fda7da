/*
 * Stand-in for the vendor OAID SDK's entry point (not served by any registry). There is no
 * vendor id service on this host, so it answers every request at once: no id is supported
 * on this device, with no supplier.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public final class MdidSdkHelper {

    private MdidSdkHelper() {
    }

    /** Hands the answer to the listener and returns 0 (the answer came through the listener). */
    public static int InitSdk(Context context, boolean logEnabled, IdListener<?> listener) {
        if (listener != null) {
            listener.onSupport(false, null);
        }
        return 0;
    }
}

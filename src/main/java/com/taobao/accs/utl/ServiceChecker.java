/*
 * Decides from the platform version alone whether services are bound.
 */
package com.taobao.accs.utl;

import android.content.Context;
import android.os.Build;

public class ServiceChecker {

    /** From Android 8 a background app may not start services: bind to them instead. */
    public static boolean shouldBind(Context context) {
        // True from API level 26 on; the context is not consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

/*
 * Registers a broadcast receiver and chooses the export flag that Android 13 and later require.
 */
package cn.jiguang.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/**
 * Registers a receiver at run time; from Android 13 on it says whether other apps may send to it:
 * a receiver guarded by a permission may (the SDK's own apps send with it), one without may not.
 */
public class ReceiverRegistrar {

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        // API 33 is Android 13, where a runtime receiver must be marked exported or not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            int flag = permission != null ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
            return context.registerReceiver(receiver, filter, permission, handler, flag);
        }
        // Below API 33 the four-argument registerReceiver is used, because the flag argument does
        // not exist there.
        return context.registerReceiver(receiver, filter, permission, handler);
    }
}

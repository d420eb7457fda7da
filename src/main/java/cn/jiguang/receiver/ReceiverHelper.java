package cn.jiguang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/** Registers a broadcast receiver guarded by a permission, exported as Android 13+ requires it to be said. */
public final class ReceiverHelper {

    private ReceiverHelper() {
    }

    /** Returns the current sticky intent that matches the filter, if any (also with a null receiver). */
    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter, permission, handler);
    }
}

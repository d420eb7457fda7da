/*
 * Logs the vendor call's action, id and result, then passes result, id and message to
 * NotificationHelper.sendActionBroadcast; the action is only logged.
 */
package cn.jpush.android.ups;

import android.content.Context;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.helper.Logger;

/** Hands the result of a vendor (UPS) register/turn-on/turn-off call to the app's message receiver. */
public class UPSPushHelper {

    public static void upsCallBack(Context context, int callbackId, String action, int result, String message) {
        Logger.d("UPSPushHelper", "ups " + action + " id=" + callbackId + " result=" + result);
        NotificationHelper.sendActionBroadcast(context, result, callbackId, message);
    }
}

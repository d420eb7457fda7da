/*
 * Delivers location events to the app's configured message receiver as explicit broadcasts.
 * sendAction and sendLocation each log and then hand off to sendBroadcastIntent. That method looks
 * up the receiver class name, builds an Intent aimed at that class, attaches the action and both
 * coordinates as extras, and sends it.
 */
package cn.jpush.android.lbs;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;

import guard.guard.strings.StringDecoder;

public class Broadcaster {

    /**
     * 发送 ACTION TO Message Receiver
     */
    public static void sendAction(Context context, String action) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + action);
        // No position goes with a plain action, so the receiver gets 0.0 for both coordinate
        // extras.
        sendBroadcastIntent(context, StringDecoder.decode(""), action, 0, 0);
    }


    /**
     * 发送 ACTION TO Message Receiver 并传递坐标信息
     *
     * @param lat     纬度
     * @param lon     经度
     */
    public static void sendLocation(Context context, String action, double lat, double lon) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("")
                + action + StringDecoder.decode("") + lat + StringDecoder.decode("")
                + lon);
        sendBroadcastIntent(context, StringDecoder.decode(""), action, lat, lon);
    }

    /**
     * Returns silently on a null context. Any failure, such as a receiver class name that
     * Class.forName cannot load, is caught and logged rather than thrown to the caller.
     */
    public static void sendBroadcastIntent(Context context, String intentAction, String action, double lat, double lon) {
        if (context == null) {
            return;
        }
        Intent intent = null;
        try {
            String messageReceiverClassName = JPushConstants.getMessageReceiverClass(context);
            if (!TextUtils.isEmpty(messageReceiverClassName)) {
                // The Intent names a component class, so only that receiver class gets the
                // broadcast.
                intent = new Intent(context,
                        Class.forName(messageReceiverClassName));
                intent.setAction(intentAction);
                intent.putExtra(StringDecoder.decode(""), action);
                intent.putExtra(StringDecoder.decode(""), lat);
                intent.putExtra(StringDecoder.decode(""), lon);
                context.sendBroadcast(intent);
            } else {
                // When no receiver class is configured, nothing is sent and this is only logged.
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            }

        } catch (Throwable e1) {

            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e1);
        }
    }

}

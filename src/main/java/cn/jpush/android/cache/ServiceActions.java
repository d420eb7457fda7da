/*
 * Asks a service to run actions through JCoreHelper.runActionWithService. Each call builds a fresh
 * Bundle: one sends no payload, one an id and one a local notification.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helper.JCoreHelper;

import stringguard.runtime.decoder.StringDecoder;

public class ServiceActions {

    public static void runServiceAction(Context ctx) {
        Bundle data = new Bundle();
        JCoreHelper.runActionWithService(ctx, StringDecoder.decode(""), StringDecoder.decode(""), data);
    }

    public static void runServiceActionWithId(Context ctx, long id) {
        Bundle data = new Bundle();
        // The long is boxed to a Long, which putSerializable accepts.
        data.putSerializable(StringDecoder.decode(""), id);
        JCoreHelper.runActionWithService(ctx, StringDecoder.decode(""), StringDecoder.decode(""), data);
    }

    public static void runServiceActionWithNotification(Context ctx, JPushLocalNotification notification) {
        Bundle data = new Bundle();
        // Passed with putSerializable, so JPushLocalNotification must be Serializable for this
        // call to compile.
        data.putSerializable(StringDecoder.decode(""), notification);
        JCoreHelper.runActionWithService(ctx, StringDecoder.decode(""), StringDecoder.decode(""), data);
    }
}

/*
 * Builds event reports and routes them onward: reportWithThrottle wraps a numeric code in a JSON
 * object and sends it as event type 2021, while sendEvent and dispatchEvent pack the type, the
 * name and the JSON text into a Bundle. The Bundle goes to JCoreManager.onEvent when SdkUtils
 * reports debug mode, and to ActionDispatcher.dispatchAction otherwise.
 */
package cn.jiguang.report5;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.bridge.ActionDispatcher;
import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import org.json.JSONObject;

import stringcrypt.runtime.decoder.StringDecoder;

public class EventReporter {
    /**
     * Every caller shares this value. Because it starts at 0, the first report always gets
     * through. Only accepted reports update it, so the two-second window counts from the last
     * report actually sent.
     */
    private static long lastReportTime = 0;

    // Reports are dropped when they come within two seconds of the previous one.
    public static void reportWithThrottle(Context context, int code) {
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + code);
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastReportTime < 2000) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + code);
            return;
        }
        lastReportTime = currentTimeMillis;
        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decode(""), code);
        } catch (Throwable ignored) {
        }
        sendEvent(context, 2021, StringDecoder.decode(""), data);
    }

    public static void sendEvent(Context context, int eventType, String eventName, JSONObject data) {
        dispatchEvent(context, eventType, eventName, data);
    }

    public static void dispatchEvent(Context context, int eventType, String eventName, JSONObject data) {
        Bundle bundle = new Bundle();
        bundle.putInt(StringDecoder.decode(""), eventType);
        bundle.putString(StringDecoder.decode(""), eventName);
        bundle.putString(StringDecoder.decode(""), data != null ? data.toString() : null);
        // Without a context the Bundle is logged as an error and dropped, and nothing is sent.
        if (context == null) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
        } else if (SdkUtils.isDebugMode()) {
            JCoreManager.onEvent(context, null, 89, StringDecoder.decode(""), bundle);
        } else {
            ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), bundle);
        }
    }
}

/*
 * Every public method ends in build, which assembles a msg_status JSON, or writes its own JSON,
 * and then in send, which logs it and hands the object to the core through JCoreManager.onEvent.
 * The overloads differ only in which of source, platform and extra they fill: the short forms send
 * platform 0 with no source or data.
 */
package cn.jpush.android.helper;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import cn.jiguang.api.JCoreManager;
import cn.jpush.android.local.JPushConstants;

/** Reports a message's status codes (and the API call counts) to the server through the core. */
public class ReportHelper {

    public static void report(String msgId, int code, Context context) {
        report(msgId, code, null, context);
    }

    public static void report(String msgId, int code, String extra, Context context) {
        send(context, build(msgId, null, (byte) 0, code, extra));
    }

    public static void report(String msgId, String source, byte platform, int code, Context context) {
        send(context, build(msgId, source, platform, code, null));
    }

    public static void reportAction(String msgId, int code, Context context) {
        report(msgId, code, null, context);
    }

    public static void reportAction(String msgId, String source, byte platform, int code, Context context) {
        // Same as report with these arguments; the aliases add nothing.
        report(msgId, source, platform, code, context);
    }

    public static void reportWithPlatform(String msgId, String source, byte platform, int code, Context context) {
        report(msgId, source, platform, code, context);
    }

    public static void reportWithExtra(String msgId, int code, String extra, Context context) {
        report(msgId, code, extra, context);
    }

    /** Reports whether the vendor push channels are switched on. */
    public static void reportThirdPushState(Context context, boolean enabled) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "third_push_state");
            json.put("enabled", enabled);
        } catch (JSONException ignored) {
        }
        send(context, json);
    }

    /** Sends the day's API call counts; true when they were handed to the core. */
    public static boolean reportApiStatistics(Context context, Map<String, Integer> counts) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "api_stat");
            json.put("data", new JSONObject(counts));
            // true only means the JSON went to the core; false comes from a null context or a
            // JSONException while building.
            return send(context, json);
        } catch (JSONException e) {
            return false;
        }
    }

    private static JSONObject build(String msgId, String source, byte platform, int code, String extra) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "msg_status");
            json.put("msg_id", msgId);
            json.put("result", code);
            json.put("platform", platform);
            // source and data are added only when non-null, so short forms send msg_id, result,
            // platform and time alone.
            if (source != null) {
                json.put("source", source);
            }
            if (extra != null) {
                json.put("data", extra);
            }
            // Seconds, not milliseconds: e.g. 1234567 ms becomes 1234.
            json.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static boolean send(Context context, JSONObject json) {
        // Nothing is logged or sent without a context.
        if (context == null) {
            return false;
        }
        Logger.d("ReportHelper", "report " + json);
        JCoreManager.onEvent(context, JPushConstants.SDK_TYPE, 14, null, null, json);
        // Always true once a context exists; the core's outcome isn't checked.
        return true;
    }
}

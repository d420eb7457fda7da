/*
 * Builds JSON report payloads for several event shapes and hands each one to IdProvider.sendReport
 * under a key made from a decoded suffix and a prefix. withPrefix picks the prefix: IdProvider's
 * custom prefix when it is enabled and non-empty, the built-in one otherwise. Most builders add
 * the id from IdProvider.getId and the current time, run inside try/catch, log any failure, and
 * return an error JSON string with code -1 instead of throwing. Whatever string sendReport returns
 * is handed back to the caller unchanged.
 */
package cn.jiguang.common;

import cn.jiguang.log3.Logger2;
import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.bridge.IdProvider;
import cn.jiguang.bridge.ServiceBridge;

import encoded.text.runtime.StringDecoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportBuilder {

    /**
     * Built-in prefix, used whenever the custom prefix is disabled or empty.
     */
    private static final String fallbackPrefix = Decoder.decode(new byte[]{});

    /**
     * Maps the numeric types that reportByType accepts, 1 through 5, to key suffixes. The static
     * block fills it once and afterwards it is only read.
     */
    private static final Map<Integer, String> eventKeys = new HashMap<>();

    static {
        eventKeys.put(1, StringDecoder.decode(""));
        eventKeys.put(2, StringDecoder.decode(""));
        eventKeys.put(3, StringDecoder.decode(""));
        eventKeys.put(4, StringDecoder.decode(""));
        eventKeys.put(5, StringDecoder.decode(""));
    }

    private static String getBaseKey() {
        return withPrefix(StringDecoder.decode(""));
    }

    // Uses the custom prefix when one is enabled and set, otherwise the built-in one.
    private static String withPrefix(String key) {
        // getCustomPrefix is called twice, once to check it is non-empty and once to build the
        // key. For example, with the custom prefix enabled but empty, the built-in prefix is used.
        if (IdProvider.hasCustomPrefix() && !TextUtils.isEmpty(IdProvider.getCustomPrefix())) {
            return IdProvider.getCustomPrefix() + key;
        }
        return fallbackPrefix + key;
    }

    private static String getStatsKey() {
        return withPrefix(StringDecoder.decode(""));
    }

    public static String reportWithExtras(Context ctx, String eventType, String content, JSONObject extras) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(StringDecoder.decode(""), IdProvider.getId(ctx));
            payload.put(StringDecoder.decode(""), eventType);
            payload.put(StringDecoder.decode(""), System.currentTimeMillis());
            payload.put(StringDecoder.decode(""), content);
            payload.put(StringDecoder.decode(""), extras);
            // A failure while building the payload or inside sendReport ends up in the catch
            // below, and the caller gets error JSON.
            return IdProvider.sendReport(ctx, getExtrasKey(), payload);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            return errorJson(t).toString();
        }
    }

    private static String getPayloadKey() {
        return withPrefix(StringDecoder.decode(""));
    }

    public static String reportWithPayload(Context ctx, String eventType, String content, JSONObject extra) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decode(""), IdProvider.getId(ctx));
            payload.put(StringDecoder.decode(""), eventType);
            payload.put(StringDecoder.decode(""), content);
            payload.put(StringDecoder.decode(""), extra);
            payload.put(StringDecoder.decode(""), System.currentTimeMillis());
            // Sends the same four caller values as reportWithExtras, but under the payload key
            // rather than the extras key.
            return IdProvider.sendReport(ctx, getPayloadKey(), payload);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            return errorJson(t).toString();
        }
    }

    private static String getExtrasKey() {
        return withPrefix(StringDecoder.decode(""));
    }

    public static String reportArray(Context ctx, String eventType, JSONObject extra) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(StringDecoder.decode(""), IdProvider.getId(ctx));
            payload.put(StringDecoder.decode(""), eventType);
            payload.put(StringDecoder.decode(""), System.currentTimeMillis());
            JSONArray array = new JSONArray();
            // Flattens extra into an array with one two-field entry per key. For example, extra
            // {"a":1} gives one entry holding "a" and the string "1", because optString converts
            // non-string values. A null extra throws here and comes back as error JSON.
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject entry = new JSONObject();
                entry.put(StringDecoder.decode(""), k);
                entry.put(StringDecoder.decode(""), extra.optString(k, ""));
                array.put(entry);
            }
            payload.put(StringDecoder.decode(""), array);
            return IdProvider.sendReport(ctx, getArrayKey(), payload);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            return errorJson(t).toString();
        }
    }

    private static String getEventKey() {
        return withPrefix(StringDecoder.decode(""));
    }

    /**
     * Has no try/catch, so anything sendReport throws reaches the caller. The payload is sent as
     * given, with no id or timestamp added.
     */
    public static String report(Context ctx, JSONObject payload) {
        return IdProvider.sendReport(ctx, getBaseKey(), payload);
    }

    public static String reportByType(Context ctx, int type, String content) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(StringDecoder.decode(""), IdProvider.getId(ctx));
            payload.put(StringDecoder.decode(""), content);
            payload.put(StringDecoder.decode(""), System.currentTimeMillis());
            // The key is looked up only after the payload is built. An unknown type such as 7
            // gives null, and the method returns a -1 error JSON without sending anything.
            String key = keyForType(type);
            if (key == null) {
                JSONObject err = new JSONObject();
                err.put(StringDecoder.decode(""), -1);
                err.put(StringDecoder.decode(""), StringDecoder.decode(""));
                return err.toString();
            }
            return IdProvider.sendReport(ctx, key, payload);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            return errorJson(t).toString();
        }
    }

    /**
     * Returns null for any type that is not in eventKeys, so callers must check the result before
     * sending.
     */
    private static String keyForType(int type) {
        String suffix = eventKeys.get(type);
        if (suffix == null) return null;
        return withPrefix(suffix);
    }

    private static String getArrayKey() {
        return withPrefix(StringDecoder.decode(""));
    }

    public static String reportEvent(Context ctx, String eventType, String content) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(StringDecoder.decode(""), IdProvider.getId(ctx));
            payload.put(StringDecoder.decode(""), eventType);
            payload.put(StringDecoder.decode(""), System.currentTimeMillis());
            // This field holds a fixed decoded value, not anything supplied by the caller.
            payload.put(StringDecoder.decode(""), StringDecoder.decode(""));
            payload.put(StringDecoder.decode(""), content);
            return IdProvider.sendReport(ctx, getEventKey(), payload);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            return errorJson(t).toString();
        }
    }

    public static String buildStatsReport(Context ctx, String eventType, String content, long startTime, long endTime) {
        try {
            // Host info is fetched once and read with opt* calls, so missing fields become empty
            // strings. If getExtraInfo returns null, the first optString throws and the method
            // returns an empty string.
            JSONObject host = IdProvider.getExtraInfo(ctx);
            JSONObject payload = new JSONObject();
            payload.put(StringDecoder.decode(""), startTime);
            payload.put(StringDecoder.decode(""), endTime);
            payload.put(StringDecoder.decode(""), host.optString(StringDecoder.decode(""), ""));
            payload.put(StringDecoder.decode(""), host.optString(StringDecoder.decode(""), ""));
            payload.put(StringDecoder.decode(""), IdProvider.getId(ctx));
            // A null event type is sent as an empty string, because a put with a null value would
            // drop the field from the JSON.
            String eventName = eventType != null ? eventType : "";
            payload.put(StringDecoder.decode(""), eventName);
            payload.put(StringDecoder.decode(""), content);
            String addr = "";
            // Takes the first list entry whose address field is non-empty. Entries that are not
            // objects are skipped, and the address stays empty if none matches. For example,
            // [empty entry, entry with address A, entry with address B] gives A.
            org.json.JSONArray netList = host.optJSONArray(StringDecoder.decode(""));
            if (netList != null) {
                for (int i = 0; i < netList.length(); i++) {
                    JSONObject entry = netList.optJSONObject(i);
                    if (entry != null) {
                        String candidate = entry.optString(StringDecoder.decode(""));
                        if (!TextUtils.isEmpty(candidate)) {
                            addr = candidate;
                            break;
                        }
                    }
                }
            }
            payload.put(StringDecoder.decode(""), addr);
            payload.put(StringDecoder.decode(""), host.optString(StringDecoder.decode("")));
            payload.put(StringDecoder.decode(""), StringDecoder.decode(""));
            payload.put(StringDecoder.decode(""), host.optString(StringDecoder.decode("")));
            String network = "";
            // The network value comes from a nested object and stays empty when that object is
            // absent.
            JSONObject cellObj = host.optJSONObject(StringDecoder.decode(""));
            if (cellObj != null) {
                network = cellObj.optString(StringDecoder.decode(""));
            }
            payload.put(StringDecoder.decode(""), network);
            payload.put(StringDecoder.decode(""), System.currentTimeMillis());
            // The ServiceBridge, identity and version values are added exactly as their sources
            // return them.
            payload.put(StringDecoder.decode(""), ServiceBridge.getInstance(ctx).getStringInfo());
            payload.put(StringDecoder.decode(""), IdProvider.getIdentity(ctx));
            payload.put(StringDecoder.decode(""), AppInfo.getVersionName(ctx));
            return IdProvider.sendReport(ctx, getStatsKey(), payload);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            // Returns an empty string, not error JSON as the other builders do.
            return "";
        }
    }

    /**
     * Holds code -1 plus the exception message. When getMessage is null, JSONObject.put drops the
     * message field. Any failure while filling the object is ignored, so an object is returned in
     * every case.
     */
    private static JSONObject errorJson(Throwable t) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(StringDecoder.decode(""), -1);
            obj.put(StringDecoder.decode(""), t.getMessage());
        } catch (Throwable ignored) {}
        return obj;
    }
}

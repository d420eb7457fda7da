package cn.jiguang.util2;

import obfuscation.runtime.strings.StringDecoder;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns a pretty-printed JSON string representation of a JSONObject,
     * indented by 2 spaces, falling back to the compact form on error.
     *
     * @param json the JSONObject to format (may be null)
     * @return a human-readable JSON string with 2-space indentation,
     *         or a fixed placeholder string if json is null
     */
    public static String toPrettyString(JSONObject json) {
        if (json == null) {
            return StringDecoder.decode("");
        }
        String result;
        try {
            result = json.toString(2);
        } catch (JSONException e) {
            result = json.toString();
        }
        return result;
    }

    /**
     * Creates a new JSONObject containing only the keys listed in {@code keys},
     * with values pulled from {@code json}. Keys that don't exist in {@code json}
     * are left out of the result.
     *
     * @param json the source JSONObject to pick keys from
     * @param keys the set of key names to include in the result
     * @return a new JSONObject containing only the specified keys
     */
    public static JSONObject pickKeys(JSONObject json, Set<String> keys) {
        JSONObject result = new JSONObject();
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
                try {
                    result.put(key, json.opt(key));
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Merges all key-value pairs from {@code json2} into {@code json1}.
     * If a key already exists in {@code json1}, its value is overwritten.
     * Does nothing if either argument is null or {@code json2} is empty.
     *
     * @param json1 the target JSONObject to merge into
     * @param json2 the source JSONObject whose keys will be copied
     */
    public static void mergeInto(JSONObject json1, JSONObject json2) {
        if (json2 == null || json2.length() == 0) {
            return;
        }
        if (json1 == null) {
            return;
        }
        Iterator<String> iterator = json2.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                json1.put(key, json2.get(key));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Returns the byte length of a JSONObject's serialized string
     * representation. Safe to call with null or empty.
     *
     * @param json the JSONObject to measure (may be null)
     * @return the byte count of the encoded JSON string,
     *         or 0 if the object is null or empty or encoding fails
     */
    public static int getByteLength(JSONObject json) {
        if (json == null || json.length() == 0) {
            return 0;
        }
        try {
            return StringUtils2.toBytes(json.toString()).length;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Returns {@code true} if the given JSONObject is null or has no keys.
     *
     * @param json the JSONObject to check (may be null)
     * @return {@code true} if json is null or has zero keys
     */
    public static boolean isEmptyJson(JSONObject json) {
        return json == null || json.length() == 0;
    }

}

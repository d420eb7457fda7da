/*
 * Turns a map of ids to integer states into one JSON string and stores it with apply, so the write
 * to disk happens later, off the calling thread.
 */
package com.taobao.accs.client;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import runtime.runtime.strings.StringDecoder;

public class BindStateStore {

    /**
     * Stores the bind states as com.taobao.agoo.bind.BindCache reads them: [time, {id, state}...]
     * in the prefs file name (the key names are the ones BindCache reads).
     */
    public static void saveBindStates(Context context, String name, long bindTime, Map<String, Integer> states) {
        try {
            // An empty map still stores an array that holds just the time.
            JSONArray array = new JSONArray();
            // A bindTime of 0 or less is replaced with the current time in milliseconds.
            array.put(bindTime > 0 ? bindTime : System.currentTimeMillis());
            for (Map.Entry<String, Integer> e : states.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(StringDecoder.decode(""), e.getKey());
                // A null state throws here; the catch below logs it, and nothing is stored.
                obj.put(StringDecoder.decode(""), e.getValue().intValue());
                array.put(obj);
            }
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                    .putString(StringDecoder.decode(""), array.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * A ServiceAction that uploads the aggregated custom events from EventCache. removeAction gets
 * them from getCachedEvents, splits the array with JsonArraySplitter, and sends each chunk as a
 * separate event carrying its 1-based index, the chunk count and a fresh random UUID. When every
 * send returns without throwing, it clears the cache and calls the superclass removeAction. getKey
 * stores the context it receives before returning the key.
 */
package cn.jiguang.stat;

import android.content.Context;

import cn.jiguang.common.app.helper.JsonArraySplitter;
import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ServiceAction;
import cn.jiguang.rules.EventRuleManager;

import textguard.strings.runtime.StringDecoder;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * report event
 */
public class EventReporter extends ServiceAction {

    private Context appContext;

    @Override
    public String getKey(Context con) {
        appContext = con;
        return StringDecoder.decode("");
    }

    @Override
    public boolean isAllowed(Context con, String intent) {
        // Always allows the action, whatever the context or intent.
        return true;
    }

    @Override
    public boolean isSuppressed(Context con, String curIntent) {
        return super.isSuppressed(con, curIntent);
    }

    @Override
    public void clearAction(Context con, String intent) {
        super.clearAction(con, intent);
    }

    @Override
    public void removeAction(Context con, String curIntent) {
        if (EventRuleManager.getInstance().isEventBlocked(2600)) {
            return;
        }
        try {
            JSONArray eventArr = EventCache.getCachedEvents(con);
            // With nothing to send, the cache is left alone and super.removeAction is not called.
            if (eventArr == null || eventArr.length() == 0) {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            ArrayList<JSONArray> set = JsonArraySplitter.split(eventArr);
            if (set == null || set.isEmpty()) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            final int total = set.size();
            // For example, three chunks go out as indices 1, 2 and 3, each with total 3.
            for (int i = 0, count = total; i < count; i++) {
                JSONObject json = new JSONObject();
                JSONArray item = set.get(i);
                json.put(StringDecoder.decode(""), i + 1);
                json.put(StringDecoder.decode(""), total);
                json.put(StringDecoder.decode(""), item);
                json.put(StringDecoder.decode(""), UUID.randomUUID().toString());
                SdkUtils.mergeJson(con, json, StringDecoder.decode(""));
                // report
                SdkUtils.reportEventWithObject(con, json);
            }
            // notice: should clear it when data report success
            EventCache.clearEvents(con);
            // Reached only if every chunk was handed to reportEventWithObject without an
            // exception. An exception jumps to the catch instead, leaving the cache file in place
            // for a later run.
            super.removeAction(con, curIntent);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }
}

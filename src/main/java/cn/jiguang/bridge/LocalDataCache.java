/*
 * Process-wide cache holding a set of string tags and a map of ReportItem objects keyed by
 * getKey(). The single instance is built on the first getInstance call, which loads both
 * collections as JSON arrays from FileCache. When FileCache has nothing, it falls back to
 * PrefsStore and copies that value into the file. The methods that change or read the collections
 * are synchronized on the instance, and the two toJson methods turn the current contents back into
 * JSON arrays.
 */
package cn.jiguang.bridge;

import android.content.Context;

import cn.jiguang.log3.Logger2;
import cn.jiguang.common.FileCache;
import cn.jiguang.common.PrefsStore;
import cn.jiguang.model2.ReportItem;

import text.codec.decoder.StringDecoder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDataCache {
    public static int MODE_CHECK;
    public static int MODE_INIT;
    public static int MODE_SYNC;
    private static LocalDataCache instance;
    private Map<String, ReportItem> dataMap;
    private Set<String> idSet;

    static {
        MODE_INIT = 1;
        MODE_SYNC = 2;
        MODE_CHECK = 0;
        instance = null;
    }

    private LocalDataCache() {
        this.idSet = new HashSet();
        this.dataMap = new HashMap();
    }

    /**
     * Double-checked creation: the class lock is taken only while instance is null, and the second
     * check stops two racing threads from both creating and loading the instance.
     */
    public static LocalDataCache getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalDataCache.class) {
                if (instance == null) {
                    instance = new LocalDataCache();
                    PrefsStore.getUserId(context);
                    String tagsJson = loadTagsJson(context);
                    if (tagsJson != null) {
                        try {
                            // A JSON parse error leaves the tags empty and sets a stored timestamp
                            // to 0; the entries are still loaded afterward.
                            instance.setTags(parseTags(new JSONArray(tagsJson)));
                        } catch (Throwable e) {
                            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""), e);
                            PrefsStore.setTimestamp(context, 0);
                        }
                    }
                    String entriesJson = loadEntriesJson(context);
                    if (entriesJson != null) {
                        try {
                            instance.setEntries(parseEntries(new JSONArray(entriesJson)));
                        } catch (Throwable e) {
                            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""), e);
                            // Entries get the same handling: on a parse error the map stays empty
                            // and a stored long value is reset to 0.
                            PrefsStore.setLongValue(context, 0);
                        }
                    }
                }
            }
        }
        return instance;
    }

    private static ReportItem parseEntry(JSONObject object) {
        return new ReportItem(object);
    }

    public static Set<String> parseTags(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // optString turns any element into text and the set drops repeats, so ["a","a",1]
            // yields {"a","1"}.
            set.add(array.optString(i));
        }
        return set;
    }

    // Falls back to the preference value and moves it into the file cache.
    private static String loadEntriesJson(Context context) {
        String json = FileCache.readSession(context);
        // The preference is read only when the file cache returns null; a file value wins even if
        // it is not valid JSON, and getInstance then handles the parse error.
        if (json == null) {
            json = PrefsStore.getDeviceId(context);
            if (json != null) {
                FileCache.writeDeviceId(context, json);
                PrefsStore.setSessionKey(context, null);
            }
        }
        return json;
    }

    public static Map<String, ReportItem> parseEntries(JSONArray array) {
        Map<String, ReportItem> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            ReportItem entry = parseEntry(array.optJSONObject(i));
            // Entries with the same key overwrite one another, so the last one in the array is
            // kept.
            map.put(entry.getKey(), entry);
        }
        return map;
    }

    // Falls back to the preference value and moves it into the file cache.
    private static String loadTagsJson(Context context) {
        String json = FileCache.readUserId(context);
        if (json == null) {
            json = PrefsStore.getRegId(context);
            if (json != null) {
                FileCache.writeRegId(context, json);
                PrefsStore.setRegId(context, null);
            }
        }
        return json;
    }

    public synchronized JSONArray tagsToJson() {
        JSONArray array;
        array = new JSONArray();
        for (String tag : this.idSet) {
            array.put(tag);
        }
        return array;
    }

    /**
     * Replaces rather than merges: it clears and then calls putAll under the lock, so other
     * synchronized methods never see a mix of old and new entries.
     */
    public synchronized void setEntries(Map<String, ReportItem> map) {
        this.dataMap.clear();
        this.dataMap.putAll(map);
    }

    public synchronized void setTags(Set<String> set) {
        this.idSet.clear();
        this.idSet.addAll(set);
    }

    public synchronized boolean hasTag(String str) {
        return this.idSet.contains(str);
    }

    /**
     * Returns the map's live entry-set view, not a copy, so a later setEntries changes what a
     * holder of this set sees.
     */
    public synchronized Set<Map.Entry<String, ReportItem>> getEntries() {
        return this.dataMap.entrySet();
    }

    /**
     * Builds a fresh array from each value's toJson; keys are not written separately.
     */
    public synchronized JSONArray entriesToJson() {
        JSONArray array;
        array = new JSONArray();
        for (Map.Entry<String, ReportItem> entry : this.dataMap.entrySet()) {
            array.put(entry.getValue().toJson());
        }
        return array;
    }
}

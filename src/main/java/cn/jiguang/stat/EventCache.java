/*
 * Keeps custom event records in a JSON file cache and turns them into aggregated per-tag
 * statistics. reportEvent builds a PacketInfo stamped with the current time; toJson flattens it,
 * and saveJson appends it to a list inside the cached JSON object. getCachedEvents loads that
 * list, and aggregate groups the entries by tag, then by extra, then counts them by type. For each
 * tag it emits the earliest and latest timestamp in seconds, plus one count string per extra.
 * clearEvents deletes the cache file. Each file access sits in a synchronized block, and rule 2600
 * gates both recording and reading.
 */
package cn.jiguang.stat;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.dispatch2.FileCache;
import cn.jiguang.model.PacketInfo;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log.Logger2;
import cn.jiguang.rules.EventRuleManager;

import textguard.strings.runtime.StringDecoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * cache event
 */
public class EventCache {

    /**
     * 获取缓存的自定义事件列表
     *
     * @param con Context
     * @return events
     */
    public static JSONArray getCachedEvents(Context con) {
        // When rule 2600 is blocked, an empty array is returned without touching the cache file.
        if (EventRuleManager.getInstance().isEventBlocked(2600)) {
            return new JSONArray();
        }

        JSONObject json;
        synchronized (StringDecoder.decode("")) {
            json = FileCache.loadJson(con, StringDecoder.decode(""));
        }
        // A null load result is treated as an empty object, so the list lookup yields null and an
        // empty array is returned.
        if (json == null) {
            json = new JSONObject();
        }
        JSONArray list = json.optJSONArray(StringDecoder.decode(""));
        if (list == null || list.length() == 0) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            return new JSONArray();
        }
        // aggregate returns null when it catches an exception, so callers must handle null as well
        // as an empty array.
        return aggregate(con, list); // 聚合
    }

    @SuppressWarnings("unchecked")
    private static JSONArray aggregate(Context con, JSONArray list) {
        try {
            if (list == null || list.length() <= 0) {
                return new JSONArray();
            }

            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + list.toString());
            // 一级：事件tag, 二级：事件extra，三级：事件类型和数量（eType, eCount）
            Map<String, Map<String, HashMap<Integer, Integer>>> eventMap = new HashMap<>();
            // 事件最小时间戳, 单位毫秒
            Map<String, Long> eventMinTsMap = new HashMap<>();
            // 事件最大时间戳, 单位毫秒
            Map<String, Long> eventMaxTsMap = new HashMap<>();

            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                // optString gives an empty string for a missing key, so entries without a tag or
                // extra are grouped under the empty string.
                String eTag = json.optString(StringDecoder.decode(""));
                String eExtra = json.optString(StringDecoder.decode(""));

                // Entries whose extra equals their tag get a one-character prefix on the key, and
                // it is stripped again on output. For example, tag "a" with extra "a" and tag "a"
                // with extra "b" fall into two groups and come out as two events, both tagged "a".
                if (TextUtils.equals(eTag, eExtra)) {
                    eTag = StringDecoder.decode("") + eTag;
                }

                // optInt and optLong give 0 for missing keys, so such entries count as type 0 with
                // timestamp 0.
                int eType = json.optInt(StringDecoder.decode(""));
                long eTs = json.optLong(StringDecoder.decode(""));

                Map<String, HashMap<Integer, Integer>> extraMap;
                // For a tag already seen, the min/max window is widened. For example, entries at
                // 5000, 2000 and 9000 ms leave min 2000 and max 9000.
                if (eventMap.containsKey(eTag)) {
                    final long eMinTs = (eventMinTsMap.get(eTag) == null ? eTs : eventMinTsMap.get(eTag));
                    final long eMaxTs = (eventMaxTsMap.get(eTag) == null ? eTs : eventMaxTsMap.get(eTag));
                    if (eTs <= eMinTs) {
                        eventMinTsMap.put(eTag, eTs); // collect min timestamp
                    }
                    if (eTs >= eMaxTs) {
                        eventMaxTsMap.put(eTag, eTs); // collect max timestamp
                    }
                    extraMap = eventMap.get(eTag);

                    HashMap<Integer, Integer> typeCountMap;
                    // Counts nest by extra and then by type. A second entry with the same tag,
                    // extra and type raises that count from 1 to 2, while a new extra starts its
                    // own map at 1.
                    if (extraMap.containsKey(eExtra)) {
                        typeCountMap = extraMap.get(eExtra);
                        if (typeCountMap.containsKey(eType)) {
                            int count = typeCountMap.get(eType) + 1;
                            typeCountMap.put(eType, count); // count++
                        } else {
                            typeCountMap.put(eType, 1);
                        }
                    } else {
                        typeCountMap = new HashMap<>();
                        typeCountMap.put(eType, 1);
                    }
                    // This put is required when a new extra map was created. For an existing one
                    // it stores the same reference again.
                    extraMap.put(eExtra, typeCountMap);

                } else {
                    extraMap = new HashMap<>();
                    HashMap<Integer, Integer> typeCountMap = new HashMap<>();
                    typeCountMap.put(eType, 1);
                    extraMap.put(eExtra, typeCountMap);

                    eventMinTsMap.put(eTag, eTs);
                    eventMaxTsMap.put(eTag, eTs);
                }
                eventMap.put(eTag, extraMap);
            }

            JSONArray eventArr = new JSONArray();
            Iterator<Map.Entry<String, Map<String, HashMap<Integer, Integer>>>> iterator = eventMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, HashMap<Integer, Integer>>> entry = iterator.next();
                JSONObject event = new JSONObject();
                String eTag = entry.getKey();
                // 毫秒 -> 秒
                long minTs = eventMinTsMap.get(eTag);
                // Both timestamp maps were filled at each tag's first entry, so unboxing here
                // never meets null.
                long maxTs = eventMaxTsMap.get(eTag);
                JSONArray eTsArr = new JSONArray();
                // Integer division truncates milliseconds, so 2999 ms becomes 2 seconds.
                eTsArr.put(minTs / 1000);
                eTsArr.put(maxTs / 1000);
                event.put(StringDecoder.decode(""), eTsArr);

                // drop the one-character prefix
                if (eTag.startsWith(StringDecoder.decode(""))) {
                    eTag = eTag.substring(1);
                }

                // collect event
                JSONArray typesArr = new JSONArray();
                Iterator<Map.Entry<String, HashMap<Integer, Integer>>> i = entry.getValue().entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, HashMap<Integer, Integer>> en = i.next();
                    JSONObject typesJson = new JSONObject();
                    String eExtra = en.getKey();
                    // collect event type and count
                    HashMap<Integer, Integer> typesMap = en.getValue();
                    // Only types 0 through -6 go into total and the string here. Any other type is
                    // ignored unless the tag is one of the two handled below.
                    int total, f, t, f1, s, f2, c;
                    int pre = f = t = f1 = s = f2 = c = 0;
                    if (typesMap.containsKey(0)) {
                        pre = typesMap.get(0);
                    }
                    if (typesMap.containsKey(-1)) {
                        f = typesMap.get(-1);
                    }
                    if (typesMap.containsKey(-2)) {
                        t = typesMap.get(-2);
                    }
                    if (typesMap.containsKey(-3)) {
                        f1 = typesMap.get(-3);
                    }
                    if (typesMap.containsKey(-4)) {
                        s = typesMap.get(-4);
                    }
                    if (typesMap.containsKey(-5)) {
                        f2 = typesMap.get(-5);
                    }
                    if (typesMap.containsKey(-6)) {
                        c = typesMap.get(-6);
                    }
                    // For example, type counts {0:3, -2:1} give pre 3, t 1, the other five counts
                    // 0, and total 4.
                    total = pre + f + t + f1 + s + f2 + c;

                    String expand;
                    // For two specific tags (already stripped of the prefix), the counts of types
                    // 1 and 2 are added to total and appended as a suffix. All other tags get an
                    // empty suffix.
                    if (eTag.equals(StringDecoder.decode("")) || eTag.equals(StringDecoder.decode(""))) {
                        int su = 0, fa = 0;
                        if (typesMap.containsKey(1)) {
                            su = typesMap.get(1);
                        }
                        if (typesMap.containsKey(2)) {
                            fa = typesMap.get(2);
                        }
                        total += (su + fa);
                        expand = (StringDecoder.decode("") + su + StringDecoder.decode("") + fa);
                    } else {
                        expand = "";
                    }
                    // The string joins total, then the counts for types 0, -1, -2, -3, -4, -5 and
                    // -6 in that order, with decoded separators, then the suffix. The example
                    // above yields 4, 3, 0, 1, 0, 0, 0, 0.
                    String statType = total + StringDecoder.decode("") + pre + StringDecoder.decode("") + f + StringDecoder.decode("") + t + StringDecoder.decode("") +
                            f1 + StringDecoder.decode("") + s + StringDecoder.decode("") + f2 + StringDecoder.decode("") + c + expand;

                    typesJson.put(StringDecoder.decode(""), statType);
                    typesJson.put(StringDecoder.decode(""), eExtra);
                    typesArr.put(typesJson);
                }
                event.put(StringDecoder.decode(""), eTag);
                event.put(StringDecoder.decode(""), typesArr);
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + event.toString());
                eventArr.put(event);
            }
            if (eventArr.length() > 0) {
                return eventArr;
            }
            return new JSONArray();
        } catch (Throwable e) {
            Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        // Any exception, such as a list element that is not an object, yields null instead of a
        // partial result.
        return null;
    }

    /**
     * Returns null for a null packet or a failed put; saveEntry then stores nothing.
     */
    private static JSONObject toJson(PacketInfo packet) {
        if (packet == null) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(StringDecoder.decode(""), packet.getTag());
            json.put(StringDecoder.decode(""), packet.getExtra());
            json.put(StringDecoder.decode(""), packet.getType());
            json.put(StringDecoder.decode(""), packet.getTimestamp());
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return null;
        }
        return json;
    }

    /**
     * 数据缓存
     *
     * @param con Context
     * @param pi  packet
     */
    private static void saveEntry(Context con, PacketInfo pi) {
        JSONObject json = toJson(pi);
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + json);
        if (json != null) {
            saveJson(con, json);
        }
    }

    /**
     * 自定义事件缓存
     *
     * @param con  Context
     * @param tag  event tag (value will be uploaded to the server)
     * @param type event type
     */
    public static void reportEvent(Context con, String tag, int type) {
        // Passing tag as extra makes the two equal, so aggregate gives these entries the prefixed
        // key.
        reportEvent(con, tag, tag, type);
    }

    /**
     * 自定义事件缓存
     *
     * @param con   Context
     * @param tag   event tag
     * @param extra event extra (value will be uploaded to the server)
     * @param type  event type
     */
    public static void reportEvent(Context con, String tag, String extra, int type) {
        if (!EventRuleManager.getInstance().isEventEnabled(2600)) {
            return;
        }
        // Falls back to JConstants.getAppContext only when con is null.
        Context context = con != null ? con : JConstants.getAppContext(con);
        // The timestamp is in milliseconds; aggregate converts it to seconds on output.
        PacketInfo pi = new PacketInfo().setTag(tag).setExtra(extra).setType(type).setTimestamp(System.currentTimeMillis());
        saveEntry(context, pi);
    }

    /**
     * 数据保存到缓存文件
     *
     * @param con     Context
     * @param jsonObj json data
     */
    private static void saveJson(Context con, JSONObject jsonObj) {
        if (jsonObj == null) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + jsonObj.toString());
        try {
            // Load, append and write form one read-modify-write inside the lock. Without it, two
            // saves could read the same list and one appended entry would be lost. No size limit
            // is applied: entries accumulate until clearEvents removes the file.
            synchronized (StringDecoder.decode("")) {
                JSONObject json = FileCache.loadJson(con, StringDecoder.decode(""));
                if (json == null) {
                    json = new JSONObject();
                }
                JSONArray list = json.optJSONArray(StringDecoder.decode(""));
                if (list == null) {
                    list = new JSONArray();
                }
                list.put(jsonObj);
                json.put(StringDecoder.decode(""), list);
                // The whole object, including every earlier entry, is rewritten on each save.
                FileCache.writeJson(con, StringDecoder.decode(""), json);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    // when data report success, should clear it
    public static void clearEvents(Context con) {
        // Removing the file means the next getCachedEvents finds no list and returns an empty
        // array.
        synchronized (StringDecoder.decode("")) {
            FileCache.removeFile(con, StringDecoder.decode(""));
        }
    }
}

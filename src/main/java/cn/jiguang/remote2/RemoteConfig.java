/*
 * A process-wide singleton that keeps a map from tag keys to ordered sets of strings, taken from a
 * config JSON and cached through PreferenceStore. saveConfig stores the key list, refresh
 * interval, save time and tag map, then parses the map; load re-parses the stored map only when
 * the stored save time has changed. refresh calls load and asks SdkConfigLoader.fetchConfig for
 * new config when the data is older than the clamped interval. resolveTag maps known alias tags
 * onto shared keys, and resolveTags and matchTags combine those results over a set of tags.
 */
package cn.jiguang.remote2;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.log3.Logger2;
import cn.jiguang.util2.DateUtils;

import obfuscation.strings.decoder.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    private static volatile RemoteConfig instance;
    private static final Object lock = new Object();
    /**
     * Starts empty and is replaced as a whole, only by parseTags and only with a non-empty map, so
     * readers never see a half-built map.
     */
    private Map<String, Set<String>> tagMap = new HashMap<>();
    /**
     * Save time last seen in the store; 0 means nothing has been loaded yet, which forces both a
     * reload and a fetch.
     */
    private long lastUpdateTime;

    private RemoteConfig() {
    }

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the shared resolved value when every tag resolves to the same one. Tags resolving to
     * K and K give K, while K and L log a warning and give the decoded fallback, as do a null or
     * empty set and any thrown error.
     */
    public String resolveTags(Set<String> tags) {
        String resolvedChannel;
        try {
            if (tags == null || tags.isEmpty()) {
                return StringDecoder.decode("");
            }
            String channel = null;
            for (String tag : tags) {
                resolvedChannel = this.resolveTag(tag);
                if (channel == null) {
                    channel = resolvedChannel;
                    continue;
                }
                if (!channel.equals(resolvedChannel)) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                    return StringDecoder.decode("");
                }
            }
            return channel;
        } catch (Throwable ignored) {
            resolvedChannel = StringDecoder.decode("");
            return resolvedChannel;
        }
    }

    /**
     * An empty or null tag returns the default. Known aliases fall into groups 0–6, 7–9, 10–12 and
     * 13, each returning one decoded value. Group 14 and unknown tags that are not keys of tagMap
     * return the final default, while an unknown tag that is a key of tagMap is returned as is.
     */
    public String resolveTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return StringDecoder.decode("");
        }
        // map the tag to the index of its alias group
        int group = -1;
        // The hash only narrows the candidates; the equals check is still needed because different
        // strings can share a hash code.
        switch (tag.hashCode()) {
            case -1245458676:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 7;
                }
                break;
            case -1177318867:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 12;
                }
                break;
            case -1091230153:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 2;
                }
                break;
            case -1051289244:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 9;
                }
                break;
            case -1039745817:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 14;
                }
                break;
            case -820729752:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 8;
                }
                break;
            case -693746763:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 1;
                }
                break;
            case -295020531:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 13;
                }
                break;
            case -31313123:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 0;
                }
                break;
            case 96275:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 5;
                }
                break;
            case 2986591:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 6;
                }
                break;
            case 93223301:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 4;
                }
                break;
            case 907150721:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 11;
                }
                break;
            case 1350272347:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 3;
                }
                break;
            case 1973539834:
                if (tag.equals(StringDecoder.decode(""))) {
                    group = 10;
                }
                break;
            default:
                break;
        }
        switch (group) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return StringDecoder.decode("");
            case 7:
            case 8:
            case 9:
                return StringDecoder.decode("");
            case 10:
            case 11:
            case 12:
                return StringDecoder.decode("");
            case 13:
                return StringDecoder.decode("");
            case 14:
                // Group 14 skips the tagMap check and ends with the same default as an unmatched
                // tag.
                break;
            default:
                if (this.tagMap.containsKey(tag)) {
                    return tag;
                }
                break;
        }
        return StringDecoder.decode("");
    }

    public void saveConfig(Context context, JSONObject json) {
        JSONArray keysValue;
        long refreshInterval;
        Object channelKeysValue;
        keysValue = json.optJSONArray(StringDecoder.decode(""));
        // A non-negative numeric value from the JSON replaces this default; a missing, non-numeric
        // or negative one keeps it.
        refreshInterval = 3600000L;

        try {
            long val = json.getLong(StringDecoder.decode(""));
            if (val >= 0L) {
                refreshInterval = val;
            }
        } catch (JSONException ignored) {
        }
        channelKeysValue = json.optJSONObject(StringDecoder.decode(""));
        // All four items are written in one call: the key list and tag map as JSON text (empty
        // text when absent), the interval times 1000 (7200 becomes 7,200,000), and the current
        // time as the save time that load and refresh compare against.
        PreferenceStore.putAll(context, ConfigItem.stringSyncedPlainAlt().setValue(keysValue != null ? keysValue.toString() : ""), ConfigItem.longHourTimeout().setValue(refreshInterval * 1000L), ConfigItem.longZeroPlainTwo().setValue(System.currentTimeMillis()), ConfigItem.stringSyncedPlain().setValue(channelKeysValue != null ? channelKeysValue.toString() : ""));
        // A null or empty object leaves the existing map in place.
        this.parseTags((JSONObject) channelKeysValue);
    }

    /**
     * Each key maps to an insertion-ordered set of its array's strings, and a value that is not an
     * array gives an empty set. The new map is built aside, so a JSONException part way leaves the
     * previous map untouched.
     */
    private void parseTags(JSONObject channelKeysValue) {
        if (channelKeysValue != null && channelKeysValue.length() != 0) {
            try {
                Map<String, Set<String>> map = new HashMap<>();

                for (Iterator<String> iterator = channelKeysValue.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    JSONArray array = channelKeysValue.optJSONArray(key);
                    Set<String> set = new LinkedHashSet<>();
                    if (array != null) {
                        for (int j = 0; j < array.length(); ++j) {
                            set.add(array.getString(j));
                        }
                    }
                    map.put(key, set);
                }

                if (!map.isEmpty()) {
                    this.tagMap = map;
                }
            } catch (JSONException ignored) {
            }

        }
    }

    /**
     * Skips re-parsing when the remembered save time is non-zero and matches the stored one; a
     * stored time of 0 reloads on every call. The time is recorded before parsing, so bad stored
     * JSON is not parsed again until a new save changes that time.
     */
    public RemoteConfig load(Context context) {
        long currentLastUpdateTime;
        try {
            currentLastUpdateTime = PreferenceStore.getValue(context, ConfigItem.longZeroPlainTwo());
            if (this.lastUpdateTime != 0L && this.lastUpdateTime == currentLastUpdateTime) {
                return this;
            }

            this.lastUpdateTime = currentLastUpdateTime;
            String channelKeys = PreferenceStore.getValue(context, ConfigItem.stringSyncedPlain());
            if (!TextUtils.isEmpty(channelKeys)) {
                try {
                    this.parseTags(new JSONObject(channelKeys));
                } catch (JSONException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return this;
    }

    /**
     * The interval is clamped to between one minute and seven days, and a negative value becomes
     * one hour: 30000 becomes 60000, and ten days becomes seven. Saved at T with a timeout of
     * 3600000, a call at T+3600001 triggers a fetch.
     */
    public RemoteConfig refresh(Context context) {
        try {
            long now = System.currentTimeMillis();
            this.load(context);
            long timeout = PreferenceStore.getValue(context, ConfigItem.longHourTimeout());
            if (timeout < 0L) {
                timeout = 3600000L;
            } else if (timeout < 60000L) {
                timeout = 60000L;
            }

            if (timeout > 604800000L) { // 7 days
                timeout = 604800000L;
            }
            SimpleDateFormat formatter = DateUtils.getFormatter(StringDecoder.decode(""));
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + formatter.format(new Date(this.lastUpdateTime)) + StringDecoder.decode("") + formatter.format(new Date(now)) + StringDecoder.decode("") + timeout / 1000L);
            if (this.lastUpdateTime == 0L || this.lastUpdateTime + timeout < now) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                // A fetch is requested in lazy-return mode only when no tags are loaded.
                boolean lazyReturn = this.tagMap == null || this.tagMap.isEmpty();
                SdkConfigLoader.fetchConfig(context, lazyReturn);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }

        return this;
    }

    /**
     * With {a, b} where a maps to {x, y} and b to {y, z}, the result is {y}. If b maps to {z}, the
     * intersection is empty and the default entry is returned, as it is for a null or empty input
     * or any tag with no or empty values.
     */
    public Set<String> matchTags(Set<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            Set<String> matchResult = null;
            Iterator<String> targetKeys = tags.iterator();

            // intersect the value sets of all tags; fall back to the default entry
            do {
                if (!targetKeys.hasNext()) {
                    return matchResult;
                }
                String tag = targetKeys.next();
                String resolveTag = this.resolveTag(tag);
                Set<String> tagValues = this.tagMap.get(resolveTag);
                if (tagValues == null || tagValues.isEmpty()) {
                    break;
                }
                if (matchResult == null) {
                    matchResult = new LinkedHashSet<>(tagValues);
                } else {
                    matchResult.retainAll(tagValues);
                }
            } while (!matchResult.isEmpty());
        }

        return this.tagMap.get(StringDecoder.decode(""));
    }
}

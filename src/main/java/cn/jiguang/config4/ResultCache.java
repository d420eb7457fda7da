/*
 * Chooses, for each event code, whether a value comes from a source's default, its cache, stored
 * preferences or a remote fetch, based on the window EventRuleManager gives for that code. Callers
 * supply a CacheSource. fetchWithCache is synchronized on the class, which guards the shared
 * lastFetchTimes map used by shouldFetch to hold back repeat fetches for an hour after an empty
 * one. Results from timed windows are stored in PreferenceStore under the event code along with a
 * timestamp.
 */
package cn.jiguang.config4;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.PreferenceStore;
import cn.jiguang.rules.EventRuleManager;

import static strings.obfuscation.runtime.ObfuscatedStrings.decode;

import java.util.HashMap;
import java.util.List;

public class ResultCache {
    /**
     * Maps an event code to the time its last remote fetch returned nothing; a non-empty fetch
     * removes the entry.
     */
    private static HashMap<Integer, Long> lastFetchTimes = new HashMap<>();

    public static abstract class CacheSource {
        public abstract Object loadDefault();

        public abstract Object fetchRemote();

        public abstract void saveResult(Object result);

        /**
         * Returns null by default, so the timed path falls back to the string stored in
         * preferences.
         */
        public Object readCache() {
            return null;
        }
    }

    // Window -1: use the stored value and fetch only when it is missing; 0: always fetch;
    // otherwise reuse the cached value while it is younger than the window
    public static synchronized Object fetchWithCache(Context context, int eventCode, CacheSource source) {
        Object result = null;
        // Blocked events return null without calling the source.
        if (EventRuleManager.getInstance().isEventBlocked(eventCode)) {
            return null;
        }
        int windowSize = EventRuleManager.getInstance().getWindowMillis(eventCode);
        if (windowSize == -1) {
            result = source.loadDefault();
            if (isEmpty2(result) && shouldFetch(eventCode)) {
                result = source.fetchRemote();
                if (!isEmpty2(result)) {
                    source.saveResult(result);
                    lastFetchTimes.remove(eventCode);
                } else {
                    Logger2.info(decode(""), decode("") + eventCode);
                    lastFetchTimes.put(eventCode, System.currentTimeMillis());
                }
            }
            Logger2.info(decode(""), decode("") + result);
        } else if (windowSize != 0) {
            long cachedTimestamp = PreferenceStore.getLongByIndex(context, eventCode);
            // Example: with a 600000 ms window and a value stored 300000 ms ago, elapsed is below
            // the window and the cached value is used.
            long elapsed = System.currentTimeMillis() - cachedTimestamp;
            if (elapsed < windowSize) {
                result = source.readCache();
                if (isEmpty2(result)) {
                    result = PreferenceStore.getDecodedStringByIndex(context, eventCode);
                }
            } else {
                if (shouldFetch(eventCode)) {
                    result = source.fetchRemote();
                    if (isEmpty2(result)) {
                        Logger2.info(decode(""), decode("") + eventCode);
                        lastFetchTimes.put(eventCode, System.currentTimeMillis());
                    } else {
                        lastFetchTimes.remove(eventCode);
                    }
                }
                // Only String results are stored as values, but the timestamp is refreshed for any
                // non-empty result.
                if (!isEmpty2(result)) {
                    if (result instanceof String) {
                        PreferenceStore.saveStringByIndex(context, eventCode, (String) result);
                    }
                    PreferenceStore.saveLongByIndex(context, eventCode, System.currentTimeMillis());
                }
            }
            Logger2.info(decode(""), decode("") + result);
        } else {
            // A zero window fetches every time, bypassing both the throttle and storage.
            result = source.fetchRemote();
            Logger2.info(decode(""), decode("") + result);
        }
        return result;
    }

    // Skips fetching for an hour after a fetch for the same event returned nothing
    private static boolean shouldFetch(int eventCode) {
        if (lastFetchTimes == null || lastFetchTimes.size() == 0) {
            return true;
        }
        if (!lastFetchTimes.containsKey(eventCode)) {
            return true;
        }
        long interval = System.currentTimeMillis() - lastFetchTimes.get(eventCode);
        // Example: if the last fetch came back empty at time t, a call at t plus 30 minutes
        // returns false and one at t plus 60 minutes returns true. Math.abs also allows a fetch if
        // the clock moved back an hour.
        return Math.abs(interval) >= 3600000L;
    }

    /**
     * Only null, an empty String and an empty List count as empty; any other object, even an empty
     * map, does not.
     */
    public static boolean isEmpty2(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return TextUtils.isEmpty((String) obj);
        }
        if (obj instanceof List) {
            return ((List) obj).isEmpty();
        }
        return false;
    }

}

/*
 * Persists SDK state in one private SharedPreferences file that is opened lazily: timestamps,
 * per-name intervals and switches, indexed longs and strings, and counters. Keys are built by
 * plain concatenation of decoded fragments with caller names or indices, so a setter and a getter
 * only share data when they build the same string. Several checks compare the time elapsed since a
 * stored timestamp with a limit, taken either from EventRuleManager or from a stored interval that
 * falls back to a built-in default table. Every access goes through getPrefs, which creates both
 * the preferences and that table on first use, and every write uses apply().
 */
package cn.jiguang.report6;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.rules.EventRuleManager;
import cn.jiguang.util2.StringUtils2;

import encoded.strings.decoder.StringDecoder;

import java.util.HashMap;

/**
 * SharedPreferences data storage management tool class.
 * Functions: Initialize and manage SharedPreferences objects, store and retrieve strings, numeric values, switch status and other data.
 */
@SuppressLint("CommitPrefEdits")
public class PreferenceStore {
    /**
     * Assigned by initPrefs on the first getPrefs call and kept for the life of the process; there
     * is no locking, so concurrent first calls can each run initPrefs.
     */
    private static SharedPreferences prefs;

    /**
     * Built-in default intervals in milliseconds, keyed by name plus type fragment; filled only by
     * initPrefs, so it stays null until getPrefs has run once.
     */
    private static HashMap<String, Long> intervals;

    /**
     * Measures elapsed time from getLastTimestamp for name, but the window comes from the rule
     * manager for one fixed decoded event, not for name; with no stored timestamp, last is 0, so
     * the elapsed time is the whole epoch time and the result is true for any ordinary window.
     */
    public static boolean isExpiredByConfig(Context context, String name) {
        long now = System.currentTimeMillis();

        long last = getLastTimestamp(context, name);

        long expire = EventRuleManager.getInstance().getEventExpireMillis(StringDecoder.decode(""));

        // Strict comparison: with expire 3600000 and last exactly now - 3600000, the result is
        // false; one more millisecond makes it true.
        boolean expired = (now - last) > expire;

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + expired
                        + StringDecoder.decode("")
                        + now + StringDecoder.decode("") + last
                        + StringDecoder.decode("") + expire);

        return expired;
    }

    /**
     * The type fragment comes first, then the decimal index, so fragment F and index 3 give F
     * followed by 3.
     */
    private static String buildIntKey(int index, String type) {
        return type + index;
    }

    /**
     * No separator is inserted, so two different pairs give the same key whenever their
     * concatenations match, for example ("ab", "c") and ("a", "bc").
     */
    private static String buildKey(String pattern, String extra) {
        return pattern + extra;
    }

    private static void initIntervals() {
        intervals = new HashMap<>();

        // 3600000 ms is one hour, so this default is 86,400,000 ms, one day; the next entry is one
        // hour.
        intervals.put(buildKey(StringDecoder.decode(""), StringDecoder.decode("")), 3600000L * 24);
        intervals.put(buildKey(StringDecoder.decode(""), StringDecoder.decode("")), 3600000L);
    }

    /**
     * The counter's key is itself a string stored in the preferences (see getCounterKey and
     * replaceStoredKey); a missing counter reads as 0, so the first call stores 1.
     */
    public static void incrementCounter(Context context) {
        String key = getCounterKey(context);

        int counter = getPrefs(context).getInt(key, 0);

        getPrefs(context).edit().putInt(key, counter + 1).apply();
    }

    public static void saveInt(Context context, int value) {
        getPrefs(context).edit().putInt(StringDecoder.decode(""), value).apply();
    }

    /**
     * Negative values are ignored; the key is a fixed fragment followed by the index, and
     * getLongByIndex builds its key the same way and reads 0 when absent.
     */
    public static void saveLongByIndex(Context context, int type, long value) {
        if (value < 0) {
            return;
        }

        String key = buildIntKey(type, StringDecoder.decode(""));

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + type + StringDecoder.decode("") + value);

        getPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Null or empty values are skipped; the value is stored only after SdkUtils.encryptWithKey,
     * and getDecodedStringByIndex applies decryptWithKey on read.
     */
    public static void saveStringByIndex(Context context, int type, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        String key = buildIntKey(type, StringDecoder.decode(""));

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + type + StringDecoder.decode("") + value);

        String encryptedValue = SdkUtils.encryptWithKey(value);

        getPrefs(context).edit().putString(key, encryptedValue).apply();
    }

    /**
     * The key is a fixed fragment followed by a second fragment and name, the same shape that
     * getIntSetting reads with a default of 0.
     */
    public static void saveIntByName(Context context, String name, int value) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode("") + name);

        getPrefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Drops negative values, and also drops values above an upper bound when name contains a
     * decoded marker; otherwise stores under name plus a fragment.
     */
    public static void saveLongByName(Context context, String name, long value) {
        if (value < 0) {
            return;
        }

        // The bound is getConfiguredInterval for a fixed decoded name: the stored value, else the
        // built-in default, else 0, and with 0 every positive value is dropped.
        if (name.contains(StringDecoder.decode("")) && value > getConfiguredInterval(context, StringDecoder.decode(""))) {
            return;
        }

        String key = buildKey(name, StringDecoder.decode(""));

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + value);

        getPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Stored unencrypted under a fixed prefix followed by name, with no emptiness check, so null
     * or empty values are written as given.
     */
    public static void saveStringByName(Context context, String name, String value) {
        String key = buildKey(StringDecoder.decode(""), name);

        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void saveBooleanByName(Context context, String name, boolean value) {
        // The key is name followed by a fragment, the same shape that getBooleanByName and
        // getBooleanWithDefault read, each with its own default.
        String key = buildKey(name, StringDecoder.decode(""));
        
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveBoolean(Context context, boolean value) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode(""));

        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Context-free: true only when SdkUtils.isMainThreadEnabled() is false and the rule manager's
     * count limit for code is exactly 0; any other limit, including a negative one, gives false.
     */
    public static boolean isCodeAllowed(int code) {
        boolean allowed = !SdkUtils.isMainThreadEnabled()
                && EventRuleManager.getInstance().getCountLimit(code) == 0;

        Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + code
                + StringDecoder.decode("") + allowed);

        return allowed;
    }

    /**
     * Uses the rule manager's cache window for this name against getTimestamp, so each name can
     * have its own window; a missing timestamp reads as 0 and the result is true.
     */
    public static boolean isRefreshDue(Context context, String name) {
        long now = System.currentTimeMillis();

        long timestamp = getTimestamp(context, name);

        long cache = EventRuleManager.getInstance().getEventCacheMillis(name);

        boolean expired = (now - timestamp) > cache;

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + expired
                        + StringDecoder.decode("") + now
                        + StringDecoder.decode("") + timestamp
                        + StringDecoder.decode("") + cache);

        return expired;
    }

    // Returns 0 when no default interval is registered for the key.
    private static long getDefaultInterval(String key, String type) {
        // A missing entry makes get return null, and unboxing it to long throws
        // NullPointerException, which becomes 0; the catch also covers intervals still being null
        // before initPrefs has run.
        try {
            return intervals.get(buildKey(key, type));
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public static void saveCode(Context context, int value) {
        getPrefs(context).edit().putInt(StringDecoder.decode(""), value).apply();
    }

    /**
     * Same negative check and key shape as saveLongByName, without the upper-bound test.
     */
    public static void saveLongKey(Context context, String prefix, long value) {
        if (value < 0L) {
            return;
        }

        String key = buildKey(prefix, StringDecoder.decode(""));

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + prefix + StringDecoder.decode("") + value);

        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void saveBooleanKey(Context context, String value, boolean switcher) {
        String key = buildKey(value, StringDecoder.decode(""));

        getPrefs(context).edit().putBoolean(key, switcher).apply();
    }

    public static void saveBooleanFlag(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(StringDecoder.decode(""), value).apply();
    }

    /**
     * Reads true until a false has been stored under this key.
     */
    public static boolean isEnabled(Context context) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode(""));

        return getPrefs(context).getBoolean(key, true);
    }

    /**
     * The threshold is getStoredInterval for name: a stored override, else the default table; with
     * the one-day default and no timestamp, elapsed time is the full epoch time, so the result is
     * true.
     */
    public static boolean isDueByStoredInterval(Context context, String name) {
        long now = System.currentTimeMillis();

        long timestamp = getTimestamp(context, name);

        long threshold = getStoredInterval(context, name);

        boolean expired = (now - timestamp) > threshold;

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + expired
                        + StringDecoder.decode("") + now
                        + StringDecoder.decode("") + timestamp
                        + StringDecoder.decode("") + threshold);

        return expired;
    }

    public static long getLongByIndex(Context context, int type) {
        String key = buildIntKey(type, StringDecoder.decode(""));
     
        return getPrefs(context).getLong(key, 0);
    }

    public static String getStringValue(Context context) {
        return getPrefs(context).getString(StringDecoder.decode(""), "");
    }

    /**
     * The comparison is time-based: the per-name expire window from the rule manager against
     * getLastTimestamp, with the same strict greater-than rule as the other checks.
     */
    public static boolean isExpiredByCount(Context context, String name) {
        long now = System.currentTimeMillis();

        long timestamp = getLastTimestamp(context, name);

        long cacheTime = EventRuleManager.getInstance().getEventExpireMillis(name);

        boolean expired = (now - timestamp) > cacheTime;

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + expired
                        + StringDecoder.decode("") + now
                        + StringDecoder.decode("") + timestamp
                        + StringDecoder.decode("") + cacheTime);

        return expired;
    }

    /**
     * Reads 1, not 0, when nothing has been stored; getStartCount has the same default.
     */
    public static int getIntValue(Context context) {
        return getPrefs(context).getInt(StringDecoder.decode(""), 1);
    }

    /**
     * Returns an empty string both when the key is absent and when the stored text is empty, so
     * decryptWithKey only ever sees non-empty input.
     */
    public static String getDecodedStringByIndex(Context context, int type) {
        String key = buildIntKey(type, StringDecoder.decode(""));

        String value = getPrefs(context).getString(key, "");

        if (!TextUtils.isEmpty(value)) {
            return SdkUtils.decryptWithKey(value);
        }

        return "";
    }

    /**
     * The limit is getConfiguredInterval for name, so a stored per-name value overrides the
     * default table, and a missing entry in both gives 0, meaning any elapsed time above 0 counts
     * as expired.
     */
    public static boolean isExpiredByDuration(Context context, String name) {
        long now = System.currentTimeMillis();

        long timestamp = getLastTimestamp(context, name);

        long duration = getConfiguredInterval(context, name);

        boolean expired = (now - timestamp) > duration;

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + expired
                        + StringDecoder.decode("") + now
                        + StringDecoder.decode("") + timestamp
                        + StringDecoder.decode("") + duration);

        return expired;
    }

    public static int getStartCount(Context context) {
        return getPrefs(context).getInt(StringDecoder.decode(""), 1);
    }

    /**
     * Stores the current wall-clock time under name plus a fragment; a backward change of the
     * device clock can make later elapsed values negative, which then never count as expired.
     */
    public static void recordTimestamp(Context context, String name) {
        String key1 = buildKey(name, StringDecoder.decode(""));
        long timestamp = System.currentTimeMillis();

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode(""));

        getPrefs(context).edit().putLong(key1, timestamp).apply();
    }

    public static long getTimestamp(Context context, String name) {
        String key = buildKey(name, StringDecoder.decode(""));
        return getPrefs(context).getLong(key, 0);
    }

    public static boolean getFlag(Context context) {
        return getPrefs(context).getBoolean(StringDecoder.decode(""), false);
    }

    /**
     * The default is looked up before getPrefs runs, so on the very first access in a process
     * intervals is still null and the fallback is 0 rather than the table value.
     */
    public static long getStoredInterval(Context context, String name) {
        String key = buildKey(name, StringDecoder.decode(""));

        long interval = getDefaultInterval(name, StringDecoder.decode(""));

        return getPrefs(context).getLong(key, interval);
    }

    public static String getSavedString(Context context) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode(""));

        return getPrefs(context).getString(key, "");
    }

    public static String getStoredValue(Context context) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode(""));

        return getPrefs(context).getString(key, "");
    }

    /**
     * Like recordTimestamp, stores the current time under name plus a fragment, and logs before
     * taking the time.
     */
    public static void touchTimestamp(Context context, String name) {
        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode(""));

        long timestamp = System.currentTimeMillis();

        String key = buildKey(name, StringDecoder.decode(""));

        getPrefs(context).edit().putLong(key, timestamp).apply();
    }

    public static long getLastTimestamp(Context context, String name) {
        String key = buildKey(name, StringDecoder.decode(""));

        return getPrefs(context).getLong(key, 0);
    }

    public static String getStoredText(Context context) {
        return getPrefs(context).getString(StringDecoder.decode(""), "");
    }

    /**
     * Same lookup order as getStoredInterval, with a different fragment for the stored key and for
     * the default-table key.
     */
    public static long getConfiguredInterval(Context context, String name) {
        String key = buildKey(name, StringDecoder.decode(""));

        long interval = getDefaultInterval(name, StringDecoder.decode(""));

        return getPrefs(context).getLong(key, interval);
    }

    public static String getStoredName(Context context) {
        return getPrefs(context).getString(StringDecoder.decode(""), "");
    }

    public static String getStoredKey(Context context) {
        return getPrefs(context).getString(StringDecoder.decode(""), "");
    }

    /**
     * The default is false for one decoded name and true for every other name, so unset switches
     * read as on except that one.
     */
    public static boolean getBooleanByName(Context context, String name) {
        String key = buildKey(name, StringDecoder.decode(""));

        boolean defValue = name.equals(StringDecoder.decode("")) ? false : true;

        return getPrefs(context).getBoolean(key, defValue);
    }

    public static String getStoredLabel(Context context) {
        return getPrefs(context).getString(StringDecoder.decode(""), "");
    }

    public static boolean getBooleanWithDefault(Context context, String name) {
        String key = buildKey(name, StringDecoder.decode(""));

        return getPrefs(context).getBoolean(key, true);
    }

    /**
     * Opens the file in MODE_PRIVATE and rebuilds the default table, which replaces any earlier
     * intervals map.
     */
    private static void initPrefs(Context context) {
        prefs = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);

        initIntervals();
    }

    /**
     * Blank input is ignored; when the stored key name differs from updateKey, the preference
     * stored under the old name is removed first, so the value counted under the old key is lost
     * and the new key starts from 0.
     */
    public static void replaceStoredKey(Context context, String updateKey) {
        if (StringUtils2.isBlank(updateKey)) {
            return;
        }

        String oldKey = getCounterKey(context);

        // A null oldKey means no name was stored yet, and an equal name keeps the existing entry
        // untouched.
        if (oldKey != null && !oldKey.equals(updateKey)) {
            getPrefs(context).edit().remove(oldKey).apply();
        }

        getPrefs(context).edit().putString(StringDecoder.decode(""), updateKey).apply();
    }

    /**
     * A blank name returns Integer.MAX_VALUE instead of 0; any other name is used as the raw key
     * with no fragment, and an unset key reads 0.
     */
    public static int getIntByName(Context context, String name) {
        if (StringUtils2.isBlank(name)) {
            return Integer.MAX_VALUE;
        }

        return getPrefs(context).getInt(name, 0);
    }

    /**
     * The context is used only on the first call; after that, calls with any context return the
     * same instance.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            initPrefs(context);
        }

        return prefs;
    }

    private static String getCounterKey(Context context) {
        return getPrefs(context).getString(StringDecoder.decode(""), null);
    }

    public static void saveStoredName(Context context, String name) {
        getPrefs(context).edit().putString(StringDecoder.decode(""), name).apply();
    }

    /**
     * The fallback when the key is absent is itself a decoded string.
     */
    public static String getStringByName(Context context, String key2) {
        String key = buildKey(StringDecoder.decode(""), key2);

        return getPrefs(context).getString(key, StringDecoder.decode(""));
    }

    public static int getIntSetting(Context context, String name) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode("") + name);

        return getPrefs(context).getInt(key, 0);
    }

    /**
     * Only true can be written through this method; isFlagSet reads the same prefix-plus-name
     * shape with a default of false.
     */
    public static void setFlagTrue(Context context, String name) {
        String key = buildKey(StringDecoder.decode(""), name);

        getPrefs(context).edit().putBoolean(key, true).apply();
    }

    public static boolean isFlagSet(Context context, String name) {
        String key = buildKey(StringDecoder.decode(""), name);

        return getPrefs(context).getBoolean(key, false);
    }

    public static void saveStringValue(Context context, String value) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode(""));

        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void saveStringAlt(Context context, String value) {
        String key = buildKey(StringDecoder.decode(""), StringDecoder.decode(""));

        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void saveStoredText(Context context, String value) {
        getPrefs(context).edit().putString(StringDecoder.decode(""), value).apply();
    }

    public static void saveStoredValue(Context context, String value) {
        Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));

        getPrefs(context).edit().putString(StringDecoder.decode(""), value).apply();
    }

    public static void saveStoredAlias(Context context, String value) {
        getPrefs(context).edit().putString(StringDecoder.decode(""), value).apply();
    }

    public static void saveStoredExtra(Context context, String value) {
        getPrefs(context).edit().putString(StringDecoder.decode(""), value).apply();
    }

    /**
     * Unlike isRefreshDue, the cache window comes from the rule manager for one fixed decoded
     * name, so every name is measured against the same window.
     */
    public static boolean isDueByBaseInterval(Context context, String name) {
        long now = System.currentTimeMillis();

        long timestamp = getTimestamp(context, name);

        long inteval = EventRuleManager.getInstance().getEventCacheMillis(StringDecoder.decode(""));

        boolean expired = (now - timestamp) > inteval;

        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + name + StringDecoder.decode("") + expired
                        + StringDecoder.decode("") + now
                        + StringDecoder.decode("") + timestamp
                        + StringDecoder.decode("") + inteval);

        return expired;
    }
}

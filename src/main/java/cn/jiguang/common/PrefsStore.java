/*
 * Keeps settings, timestamps and flags as typed entries in one private SharedPreferences file, and
 * each public getter or setter works on one decoded key. All access goes through prefsOf, which
 * opens the file once and keeps it in a static field, and then through small typed read and write
 * helpers. When a key is missing, readers return a fixed default: null for strings, 0 for longs,
 * and a choice per method for booleans. Every write helper ends with commit(), so a setter returns
 * only after its single key has been written.
 */
package cn.jiguang.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import encoded.text.runtime.StringDecoder;

/**
 * 将各种配置保存到同一个 SharedPreferences 中。
 */
public class PrefsStore {

    /**
     * Name of the single preferences file that every method here reads and writes; it is opened
     * with MODE_PRIVATE.
     */
    private static final String PREFS_TEST_NAME = StringDecoder.decode("");

    /**
     * Created lazily by prefsOf on first use and then reused for every Context passed in later.
     */
    private static SharedPreferences prefs;

    public static void markUpdated(Context ctx) {
        // Stores the current wall-clock time in milliseconds rather than a value from the caller,
        // so changing the device clock shifts what is recorded.
        writeLong(ctx, StringDecoder.decode(""), System.currentTimeMillis());
    }

    public static boolean isFirstRun(Context ctx) {
        // Defaults to true, so when no flag has been stored yet this reads as a first run.
        return readBoolean(ctx, StringDecoder.decode(""), true);
    }

    /**
     * The first caller's Context opens the file and later contexts are ignored. The Android
     * framework returns the same app-wide preferences object for a given name, so any Context
     * would reach the same data.
     */
    private static SharedPreferences prefsOf(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(PREFS_TEST_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private static String readString(Context ctx, String key, String defVal) {
        return prefsOf(ctx).getString(key, defVal);
    }

    private static long readLong(Context c, String key, long defVal) {
        return prefsOf(c).getLong(key, defVal);
    }

    public static void setAppKey(Context context, String value) {
        writeString(context, StringDecoder.decode(""), value);
    }

    public static String getAppKey(Context context) {
        return readString(context, StringDecoder.decode(""), null);
    }

    public static void setTimestamp(Context context, long value) {
        writeLong(context, StringDecoder.decode(""), value);
    }

    public static long getLastUpdate(Context context) {
        // 0 means no value has been stored under this key.
        return readLong(context, StringDecoder.decode(""), 0);
    }

    public static void setLongValue(Context context, long value) {
        writeLong(context, StringDecoder.decode(""), value);
    }

    public static long getLongValue(Context context) {
        return readLong(context, StringDecoder.decode(""), 0);
    }

    public static void setIntValue(Context context, int value) {
        writeInt(context, StringDecoder.decode(""), value);
    }

    /**
     * The caller supplies the default here, unlike the other getters, whose defaults are fixed in
     * this class.
     */
    public static int getIntValue(Context context, int defaultValue) {
        return readInt(context, StringDecoder.decode(""), defaultValue);
    }

    private static int readInt(Context c, String key, int defVal) {
        return prefsOf(c).getInt(key, defVal);
    }

    private static boolean readBoolean(Context c, String key, boolean defVal) {
        return prefsOf(c).getBoolean(key, defVal);
    }

    /**
     * FileCache.readAndMigrate uses this value as its fallback when its file is empty, and copies
     * a non-empty result into the file cache.
     */
    public static String getCachedToken(Context context) {
        return readString(context, StringDecoder.decode(""), null);
    }

    public static long getNextReport(Context ctx) {
        return readLong(ctx, StringDecoder.decode(""), 0);
    }

    public static long getLastReport(Context ctx) {
        return readLong(ctx, StringDecoder.decode(""), 0);
    }

    public static String getPushToken(Context ctx) {
        return readString(ctx, StringDecoder.decode(""), null);
    }

    public static boolean isEnabled(Context context) {
        // Reads as false until a true value is stored under this key.
        return readBoolean(context, StringDecoder.decode(""), false);
    }

    public static void setStringValue(Context context, String value) {
        writeString(context, StringDecoder.decode(""), value);
    }

    @Deprecated
    public static void setRegId(Context ctx, String id) {
        writeString(ctx, StringDecoder.decode(""), id);
    }

    /**
     * Each write opens its own Editor, so every setter stores exactly one key per call. The same
     * apply-then-commit sequence appears in all four write helpers.
     */
    private static void writeInt(Context c, String key, int value) {
        SharedPreferences.Editor e = prefsOf(c).edit();
        e.putInt(key, value);
        // apply() queues the change on API 9 and later, but commit() below still runs on every
        // version. The method therefore blocks until the write reaches disk, whichever API level
        // it runs on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        }
        e.commit();
    }

    private static void writeString(Context c, String key, String value) {
        SharedPreferences.Editor e = prefsOf(c).edit();
        // SharedPreferences treats a null string as removing the key, so a later readString for it
        // returns its default.
        e.putString(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        }
        e.commit();
    }

    private static void writeLong(Context c, String key, long value) {
        SharedPreferences.Editor e = prefsOf(c).edit();
        e.putLong(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        }
        e.commit();
    }

    private static void writeBoolean(Context c, String key, boolean value) {
        SharedPreferences.Editor e = prefsOf(c).edit();
        e.putBoolean(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        }
        e.commit();
    }

    public static void setLastSync(Context ctx, long time) {
        writeLong(ctx, StringDecoder.decode(""), time);
    }

    @Deprecated
    public static void saveToken(Context ctx, String name) {
        writeString(ctx, StringDecoder.decode(""), name);
    }

    public static void setInitiated(Context ctx, boolean flag) {
        writeBoolean(ctx, StringDecoder.decode(""), flag);
    }

    public static long getLastSync(Context ctx) {
        return readLong(ctx, StringDecoder.decode(""), 0);
    }

    @Deprecated
    public static String getDeviceId(Context ctx) {
        return readString(ctx, StringDecoder.decode(""), null);
    }

    public static void setDeviceId(Context ctx, String token) {
        // FileCache passes null here after copying a value into its file cache, which removes this
        // key from SharedPreferences.
        writeString(ctx, StringDecoder.decode(""), token);
    }

    @Deprecated
    public static String getRegId(Context ctx) {
        return readString(ctx, StringDecoder.decode(""), null);
    }

    public static String getSessionId(Context context) {
        return readString(context, StringDecoder.decode(""), null);
    }

    public static void setSessionKey(Context context, String token) {
        writeString(context, StringDecoder.decode(""), token);
    }

    public static void setSessionTime(Context context, long time) {
        writeLong(context, StringDecoder.decode(""), time);
    }

    public static void setUserId(Context context, String userId) {
        writeString(context, StringDecoder.decode(""), userId);
    }

    public static String getUserId(Context context) {
        return readString(context, StringDecoder.decode(""), null);
    }

    public static void setFlag(Context context, boolean flag) {
        writeBoolean(context, StringDecoder.decode(""), flag);
    }
    public static long getFirstStartTime(Context ctx) {
        // Returns 0 when nothing has been stored under this key.
        return readLong(ctx, StringDecoder.decode(""), 0);
    }

    public static long getFirstRunTime(Context ctx) {
        return readLong(ctx, StringDecoder.decode(""), 0);
    }

    public static void setUserTime(Context ctx, long time) {
        writeLong(ctx, StringDecoder.decode(""), time);
    }

    public static String getDeviceTag(Context ctx) {
        return readString(ctx, StringDecoder.decode(""), null);
    }

    public static boolean isFirstLaunch(Context ctx) {
        // Defaults to true when nothing has been stored, the same as isFirstRun.
        return readBoolean(ctx, StringDecoder.decode(""), true);
    }

    public static void setFirstLaunch(Context ctx, boolean first) {
        writeBoolean(ctx, StringDecoder.decode(""), first);
    }

    public static boolean isReportDisabled(Context ctx) {
        return readBoolean(ctx, StringDecoder.decode(""), false);
    }

    public static long getLastSendTime(Context ctx) {
        return readLong(ctx, StringDecoder.decode(""), 0);
    }

    public static void updateLastSendTime(Context ctx) {
        // Records the device time in milliseconds when called, not a value supplied by the caller.
        writeLong(ctx, StringDecoder.decode(""), System.currentTimeMillis());
    }

    public static String getFullReport(Context ctx) {
        return readString(ctx, StringDecoder.decode(""), null);
    }

    /**
     * Stores the whole report string under one key. A null report removes the entry.
     */
    public static void saveFullReport(Context ctx, String report) {
        writeString(ctx, StringDecoder.decode(""), report);
    }

    public static void setSecondaryValue(Context ctx, String value) {
        writeString(ctx, StringDecoder.decode(""), value);
    }

    /** Milliseconds between two config syncs. */
    public static long getNextSync(Context ctx) {
        // Returns 0 when no value has been stored.
        return readLong(ctx, StringDecoder.decode(""), 0);
    }
}

/*
 * Keeps the push switches and settings in one private preferences file, each accessor opening it
 * through the application context and writing with apply, so reads in this process see a new value
 * at once. The stopped flag is shared by two families of calls, the stop/resume pair and the UPS
 * pair, and STATE_OWNER records which family wrote it last so the other can be told it is locked
 * out. Most getters fall back to a fixed default when the key was never written.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** The push API's settings and switches, kept in the app's preferences. */
public class CacheUtils {

    /**
     * A different file from Sp's, so keys here and there never collide.
     */
    private static final String FILE = "cn.jpush.android.cache";
    private static final String STOPPED = "push_stopped";
    private static final String STATE_OWNER = "state_owner";
    private static final String THIRD_PUSH = "third_push_enabled";
    private static final String CACHE_LIMIT = "cache_limit";
    private static final String MAX_NOTIFICATIONS = "max_notifications";
    private static final String LOCATION_INTERVAL = "location_interval";
    private static final String AUTO_COLLECT = "auto_collect";
    private static final String OPEN = "open";
    private static final String PUSH_TIME = "push_time";
    private static final String PUSH_TIME_ENABLED = "push_time_enabled";
    private static final String SILENCE_TIME = "silence_time";
    private static final String TAG_ALIAS_OFF_UNTIL = "tag_alias_off_until";
    private static final String EXTRA = "extra_";

    private static SharedPreferences sp(Context context) {
        // Any Context gives the same file, because the application context is used; a null context
        // throws NullPointerException.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isPushStopped(Context context) {
        return sp(context).getBoolean(STOPPED, false);
    }

    /** 0 stops the push, 1 resumes it (the stop/resume calls). */
    public static void setPushState(Context context, int state) {
        // Any state other than 0 resumes, e.g. 1 or 2 both store stopped = false; the owner
        // becomes 0.
        sp(context).edit().putBoolean(STOPPED, state == 0).putInt(STATE_OWNER, 0).apply();
    }

    /** The vendor (UPS) calls turn the push on and off too. */
    public static void setUpsState(Context context, boolean on) {
        // Stores the inverse of on and marks the UPS family (1) as owner.
        sp(context).edit().putBoolean(STOPPED, !on).putInt(STATE_OWNER, 1).apply();
    }

    /** True when the other family of calls (0 stop/resume, 1 UPS) owns the push state. */
    public static boolean isStateLocked(Context context, int mode) {
        int owner = sp(context).getInt(STATE_OWNER, -1);
        // -1 means neither family ever wrote, so nothing is locked; e.g. after setUpsState the
        // owner is 1, so mode 0 gets true and mode 1 gets false.
        return owner != -1 && owner != mode;
    }

    public static boolean isThirdPushEnabled(Context context) {
        return sp(context).getBoolean(THIRD_PUSH, true);
    }

    public static void setThirdPushEnabled(Context context, boolean enabled) {
        sp(context).edit().putBoolean(THIRD_PUSH, enabled).apply();
    }

    public static int getCacheLimit(Context context, int def) {
        return sp(context).getInt(CACHE_LIMIT, def);
    }

    public static void setCacheLimit(Context context, int limit) {
        sp(context).edit().putInt(CACHE_LIMIT, limit).apply();
    }

    /** The most notifications shown at once. */
    public static void setCacheCount(Context context, int count) {
        sp(context).edit().putInt(MAX_NOTIFICATIONS, count).apply();
    }

    public static int getNotificationMaxCount(Context context) {
        // Five unless setCacheCount wrote another value.
        return sp(context).getInt(MAX_NOTIFICATIONS, 5);
    }

    public static long getLocationCheckInterval(Context context, long def) {
        return sp(context).getLong(LOCATION_INTERVAL, def);
    }

    public static void setLocationCheckInterval(Context context, long interval) {
        sp(context).edit().putLong(LOCATION_INTERVAL, interval).apply();
    }

    public static void setAutoCollect(Context context, boolean auto) {
        sp(context).edit().putBoolean(AUTO_COLLECT, auto).apply();
    }

    public static boolean isLocationEnabled(Context context) {
        return sp(context).getBoolean(AUTO_COLLECT, true);
    }

    public static boolean isCacheReady(Context context) {
        // True only once setCacheLimit has written a value, whatever that value is.
        return sp(context).contains(CACHE_LIMIT);
    }

    public static void setOpen(Context context, boolean open) {
        sp(context).edit().putBoolean(OPEN, open).apply();
    }

    public static boolean isBlocked(Context context) {
        // isBlocked, isNotificationBlocked and isFlagEnabled all read the same OPEN key, which
        // defaults to true, so nothing is blocked until setOpen(false).
        return !sp(context).getBoolean(OPEN, true);
    }

    public static boolean isNotificationBlocked(Context context) {
        return isBlocked(context);
    }

    public static boolean isFlagEnabled(Context context) {
        return sp(context).getBoolean(OPEN, true);
    }

    /** The hours the push may be shown in ("days_start^end"), set when the server's value was checked. */
    public static void saveCheckedInfo(Context context, String info) {
        sp(context).edit().putString(PUSH_TIME, info).apply();
    }

    public static String getCheckedInfo(Context context) {
        return sp(context).getString(PUSH_TIME, null);
    }

    public static String getPushTime(Context context) {
        return getCheckedInfo(context);
    }

    public static void setUpdateChecked(Context context, boolean checked) {
        sp(context).edit().putBoolean(PUSH_TIME_ENABLED, checked).apply();
    }

    public static boolean isPushTimeEnabled(Context context) {
        // Defaults to false, independent of whether push_time holds a value.
        return sp(context).getBoolean(PUSH_TIME_ENABLED, false);
    }

    /** The quiet hours, a JSON object of start and end hour and minute. */
    public static void saveInfo(Context context, String info) {
        sp(context).edit().putString(SILENCE_TIME, info).apply();
    }

    public static String getSilenceTime(Context context) {
        return sp(context).getString(SILENCE_TIME, null);
    }

    public static void setTagAliasServerUnavailableTime(Context context, long until) {
        sp(context).edit().putLong(TAG_ALIAS_OFF_UNTIL, until).apply();
    }

    public static boolean isTagAliasServerUnavailable(Context context) {
        // until is a wall-clock millisecond time; never set means 0, so this is false; e.g. set to
        // now + 60000, it reads true for the next minute.
        return System.currentTimeMillis() < sp(context).getLong(TAG_ALIAS_OFF_UNTIL, 0);
    }

    public static void saveExtra(Context context, String messageId, String extras) {
        // One entry per message id; a null id is concatenated into the key extra_null.
        sp(context).edit().putString(EXTRA + messageId, extras).apply();
    }
}

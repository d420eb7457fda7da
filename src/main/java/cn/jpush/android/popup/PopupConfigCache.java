/*
 * Builds popup window profiles for portrait and landscape from a push message, picks one by the
 * current screen orientation, and works out how long to wait before a popup may show. cacheConfigs
 * must run before getConfig, because getConfig only reads the shared static map and returns null
 * for any orientation without an entry. The wait takes the larger of two parts: what is left of a
 * minimum interval since the last tracked activity, and a wait that saveNextShowTime stores and
 * getWaitFromStorage reads back.
 */
package cn.jpush.android.popup;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.util.DateUtils;
import cn.jpush.android.util.IoUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.lifecycle.ActivityTracker;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.storage.PreferenceStore;
import cn.jpush.android.w.ActivityProfile;

import stringdecoder.runtime.core.StringDecoder;

import java.util.HashMap;

public class PopupConfigCache {
    // Keyed by Configuration.orientation: 1 = portrait, 2 = landscape
    private static HashMap<Integer, ActivityProfile> configByOrientation = new HashMap<>();

    /**
     * Both profiles are built at once, so a later rotation finds a profile sized from the same
     * message and from the display metrics read during this call.
     */
    public static void cacheConfigs(Context context, PushMessage pushMessage) {
        ActivityProfile portraitProfile = buildPortraitConfig(context, pushMessage);
        configByOrientation.put(1, portraitProfile);
        ActivityProfile landscapeProfile = buildLandscapeConfig(context, pushMessage);
        configByOrientation.put(2, landscapeProfile);
    }

    /**
     * Example: interval 5000, last activity 2000 ms ago, stored wait 1000, so elapsed is 2000,
     * intervalRemaining is 3000 and the result is 3000. A negative interval and a clock behind the
     * last active time both clamp to 0.
     */
    public static long getRemainingDelay(Context context, long interval) {
        long currentTimeMillis = System.currentTimeMillis();
        long lastActiveTime = ActivityTracker.getLastActiveTime();
        long minInterval = interval;
        long elapsed = Math.max(currentTimeMillis - lastActiveTime, 0L);
        minInterval = Math.max(minInterval, 0L);
        long waitFromStorage = getWaitFromStorage(context);
        long intervalRemaining = minInterval > elapsed ? minInterval - elapsed : 0L;
        // The longer of the stored wait and the remaining interval wins
        long delay = Math.max(waitFromStorage, intervalRemaining);
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode(""));
        sb.append(elapsed);
        sb.append(StringDecoder.decode(""));
        sb.append(minInterval);
        sb.append(StringDecoder.decode(""));
        sb.append(waitFromStorage);
        sb.append(StringDecoder.decode(""));
        sb.append(intervalRemaining);
        sb.append(StringDecoder.decode(""));
        sb.append(delay);
        Logger.d(StringDecoder.decode(""), sb.toString());
        StringBuilder sb2 = new StringBuilder();
        sb2.append(delay > 0 ? StringDecoder.decode("") + delay + StringDecoder.decode("") + minInterval : StringDecoder.decode("") + elapsed + StringDecoder.decode("") + minInterval);
        Logger.d(StringDecoder.decode(""), sb2.toString());
        return delay;
    }

    /**
     * The seconds are turned into milliseconds here, while the save time is in milliseconds since
     * the epoch.
     */
    public static void saveNextShowTime(Context context, long delaySeconds) {
        // Stored as "<save time><separator><wait in milliseconds>"
        PreferenceStore.saveString(context, System.currentTimeMillis() + StringDecoder.decode("") + (1000 * delaySeconds));
    }

    private static long getWaitFromStorage(Context context) {
        long remaining = 0;
        try {
            String stored = PreferenceStore.loadString(context);
            if (!TextUtils.isEmpty(stored)) {
                String[] parts = stored.split(StringDecoder.decode(""));
                long savedTime = Long.parseLong(parts[0]);
                // The wait is parsed as an int, so a stored wait above Integer.MAX_VALUE
                // milliseconds throws here and the catch returns 0.
                long waitMillis = Integer.parseInt(parts[1]);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + savedTime + StringDecoder.decode("") + waitMillis);
                // Elapsed time counts from 3 seconds after the saved time
                long elapsed = System.currentTimeMillis() - (savedTime + 3000);
                if (elapsed < 0) {
                    elapsed = 0;
                }
                // Example: saved at T with a wait of 10000 and now at T+5000, so elapsed is 2000
                // and remaining is 8000.
                remaining = waitMillis <= elapsed ? 0L : waitMillis - elapsed;
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + remaining + StringDecoder.decode("") + elapsed);
            }
        } catch (Throwable unused) {
        }
        // Stays 0 when nothing is stored or when parsing fails, such as a missing separator or a
        // non-numeric part.
        return remaining;
    }

    public static ActivityProfile getConfig(Context context) {
        // An orientation of 0 passes the check below, yet the lookup returns null because only
        // keys 1 and 2 are cached.
        int orientation = context.getResources().getConfiguration().orientation;
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + orientation);
        if (orientation < 0) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + orientation);
            return null;
        }
        return configByOrientation.get(Integer.valueOf(orientation));
    }

    /**
     * Full width (-1), 94 dp tall, pinned to the top (48), capped at half the screen height and
     * 90% of its width. The caps are set twice with the same values. The display duration is the
     * message's dialogRadius times 1000.
     */
    private static ActivityProfile buildPortraitConfig(Context context, PushMessage pushMessage) {
        DisplayMetrics displayMetrics = IoUtils.getDisplayMetrics(context);
        int layoutHeight = IoUtils.dpToPx(context, 94);
        return new ActivityProfile().horizontalRatio(Float.valueOf(0.3f)).verticalRatio(Float.valueOf(0.3f)).maxHeight(Integer.valueOf((int) (displayMetrics.heightPixels * 0.5f))).maxWidth(Integer.valueOf((int) (displayMetrics.widthPixels * 0.9f))).layoutWidth(-1).layoutHeight(layoutHeight).gravity(48).windowFlags(65824).maxHeight(Integer.valueOf((int) (displayMetrics.heightPixels * 0.5f))).maxWidth(Integer.valueOf((int) (displayMetrics.widthPixels * 0.9f))).cancelable(true).touchable((Boolean) true).outsideTouchable((Boolean) true).draggable(true).displayDuration(pushMessage.dialogRadius * 1000).enterAnimDuration(500.0f).exitAnimDuration(500.0f);
    }

    /**
     * Same as portrait, except the layout width is the screen height read at cache time, not the
     * full width.
     */
    private static ActivityProfile buildLandscapeConfig(Context context, PushMessage pushMessage) {
        DisplayMetrics displayMetrics = IoUtils.getDisplayMetrics(context);
        int heightPixels = displayMetrics.heightPixels;
        int layoutHeight = IoUtils.dpToPx(context, 94);
        return new ActivityProfile().horizontalRatio(Float.valueOf(0.3f)).verticalRatio(Float.valueOf(0.3f)).maxHeight(Integer.valueOf((int) (displayMetrics.heightPixels * 0.5f))).maxWidth(Integer.valueOf((int) (displayMetrics.widthPixels * 0.9f))).gravity(48).windowFlags(65824).layoutWidth(heightPixels).layoutHeight(layoutHeight).cancelable(true).touchable((Boolean) true).outsideTouchable((Boolean) true).draggable(true).displayDuration(pushMessage.dialogRadius * 1000).enterAnimDuration(500.0f).exitAnimDuration(500.0f);
    }

    /**
     * A null message counts as displayable, and an empty titleOverride never does. Otherwise the
     * popup becomes displayable once the current time reaches the parsed time.
     */
    public static boolean isDisplayable(PushMessage pushMessage) {
        if (pushMessage == null) {
            return true;
        }
        if (TextUtils.isEmpty(pushMessage.titleOverride)) {
            return false;
        }
        return System.currentTimeMillis() >= DateUtils.parseTime(pushMessage.titleOverride);
    }
}

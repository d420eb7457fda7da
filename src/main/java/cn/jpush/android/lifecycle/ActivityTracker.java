/*
 * Keeps process-wide foreground state in static fields that every instance shares, fed by activity
 * lifecycle callbacks: the current activity, a count of started activities, and the time the app
 * last came to the foreground. getCurrentActivity returns the cached activity if it is still
 * alive, and otherwise asks AppUtils for the foreground activity and caches that. When the started
 * count goes from 0 to 1 or falls back to 0, InAppManager.notifyIfIdle is told. Each pause passes
 * the activity's class name to InAppManager.handleTag.
 */
package cn.jpush.android.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.inapp.InAppManager;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.util.AppUtils;

import codec.codec.strings.StringDecoder;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

public class ActivityTracker {

    /**
     * Held weakly so the cache does not keep a finished activity in memory; onActivityDestroyed
     * replaces it with an empty reference rather than null.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Starts at class-load time and is reset only when onActivityStarted sees activeCount at 0.
     */
    private static AtomicLong lastActiveTime = new AtomicLong(System.currentTimeMillis());
    /**
     * Started-but-not-stopped activities; a plain int, so all callbacks are expected on one
     * thread.
     */
    private static int activeCount;
    /**
     * Canonical class name of the most recently started activity, checked in onActivityStopped to
     * decide whether the app really went to the background.
     */
    private static String currentActivityName = "";


    public static long getLastActiveTime() {
        return lastActiveTime.get();
    }

    public static Activity getCurrentActivity(Context context) {
        return findCurrentActivity(context);
    }

    /**
     * The cached activity wins if it is alive and not finishing; otherwise the AppUtils lookup is
     * cached and returned. Any exception is logged and gives null.
     */
    private static Activity findCurrentActivity(Context context) {
        try {
            Activity activity = null;
            if (currentActivity != null) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + currentActivity);
                activity = currentActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    Logger.dd(StringDecoder.decode(""),
                            StringDecoder.decode("") + currentActivity.get().getLocalClassName());
                    return activity;
                }
            }

            activity = AppUtils.getForegroundActivity(context);
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + activity.getLocalClassName());
            currentActivity = new WeakReference<>(activity);
            return activity;
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            currentActivityName = activity.getClass().getCanonicalName();
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + currentActivityName + StringDecoder.decode("") + activeCount);
            setCurrentActivity(activity);
            Context applicationContext = JPushConstants.getAppContext(activity);
            // Only the 0-to-1 transition counts as coming to the foreground; the page type is 2
            // for a translucent activity and 1 otherwise, so notifyIfIdle gets true only for an
            // opaque one.
            if (activeCount == 0) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                lastActiveTime.set(System.currentTimeMillis());
                int pageType = AppUtils.isTranslucentActivity(activity) ? 2 : 1;
                InAppManager.getInstance().notifyIfIdle(applicationContext, pageType == 1);
            }
            activeCount++;
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    public void onActivityDestroyed(Activity activity) {
        if (activity == null || currentActivity == null || currentActivity.get() == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + currentActivity.get().getClass().getCanonicalName() + StringDecoder.decode("") + activity.getClass().getCanonicalName());
            // Matching is by class name, so destroying any instance of the cached activity's class
            // clears the cache.
            if (TextUtils.equals(currentActivity.get().getClass().getCanonicalName(), activity.getClass().getCanonicalName())) {
                // An empty reference rather than null makes findCurrentActivity skip the cache and
                // fall back to AppUtils.
                currentActivity = new WeakReference<>(null);
            }
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public void onActivityStopped(Activity activity) {
        if (activity == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            String stopActvityName = activity.getClass().getCanonicalName();
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + stopActvityName + StringDecoder.decode("") + currentActivityName + StringDecoder.decode("") + activeCount);
            Context applicationContext = JPushConstants.getAppContext(activity);
            // The guard keeps the count from going negative when a stop arrives without a matching
            // start.
            if (activeCount > 0) {
                activeCount--;
            }
            if (activeCount == 0) {
                // Reaching 0 counts as going to the background only if the stopped activity was
                // the last one started. Example: A starts (1), B starts (2, name B), A stops (1),
                // B stops (0, names match) and notifyIfIdle gets false. If the names differ, the
                // count is put back to 1.
                if (currentActivityName.equals(stopActvityName)) {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    InAppManager.getInstance().notifyIfIdle(applicationContext, false);
                } else {
                    activeCount++;
                }
            }
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public void onActivityPaused(Activity activity) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        if (activity == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            Context applicationContext = activity.getApplicationContext();
            String actvityName = activity.getClass().getCanonicalName();
            // Every pause passes the paused activity's canonical name to the in-app manager.
            InAppManager.getInstance().handleTag(applicationContext, actvityName);

        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

}

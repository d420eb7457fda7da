/*
 * Singleton that tracks how long pages are shown. A resume starts a TimeTracker entry keyed by the
 * page name, and a pause reports it. Activities are keyed by class name and fragments by the name
 * the caller passes. Disabling statistics or a process kill clears whatever is being tracked.
 */
package cn.jiguang.analytics.page;

import android.content.Context;

import cn.jiguang.common.TimeTracker;

/**
 * Page statistics (command 56, the activity callbacks): the time each page or fragment is
 * shown is tracked by TimeTracker and reported when it is left.
 */
public class PushSA {

    private static final PushSA instance = new PushSA();
    private volatile boolean statEnable = true;
    private volatile long interval;

    public static PushSA getInstance() {
        return instance;
    }

    private static String pageOf(Context context) {
        // Uses the fully qualified class name, so two instances of the same Activity share one
        // key.
        return context.getClass().getName();
    }

    public void onResume(Context context) {
        onFragmentResume(context, pageOf(context));
    }

    public void onPause(Context context) {
        onFragmentPause(context, pageOf(context));
    }

    public void onKillProcess(Context context) {
        TimeTracker.getInstance().clear();
    }

    public void setStatEnable(boolean enable) {
        statEnable = enable;
        if (!enable) {
            // Clearing on disable drops pages that were resumed but never paused, so no stale
            // entry is reported once statistics are turned back on.
            TimeTracker.getInstance().clear();
        }
    }

    /** The least time (ms) a page must be shown to be reported. */
    public void setInterval(long ms) {
        interval = ms;
    }

    public void onFragmentResume(Context context, String page) {
        if (statEnable && page != null) {
            // Nothing is tracked while statistics are off or when the page name is null.
            TimeTracker.getInstance().start(page, page);
        }
    }

    public void onFragmentPause(Context context, String page) {
        if (statEnable && page != null) {
            // The report gets the application context rather than the page's own context. A null
            // page name reports nothing, matching onFragmentResume.
            TimeTracker.getInstance().report(context.getApplicationContext(), true, page, null);
        }
    }
}

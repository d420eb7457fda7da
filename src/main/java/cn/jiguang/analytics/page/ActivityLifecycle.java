/*
 * Counts started activities in a static counter and passes each activity's resume and pause to the
 * PushSA singleton, which times how long every page stays on screen.
 */
package cn.jiguang.analytics.page;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by ReportHelper.initActivityLifecycle: counts the started activities and hands
 * each page's resume and pause to PushSA.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities between onStart and onStop in the process; 0 means none is visible.
     */
    public static int activityTaskCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityTaskCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume opens a timing entry keyed by the activity's class name, and the matching
        // pause below closes and reports it.
        PushSA.getInstance().onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PushSA.getInstance().onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below 0 when stops outnumber starts, for example
        // when the callback was registered after an activity had already started.
        if (activityTaskCount > 0) {
            activityTaskCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

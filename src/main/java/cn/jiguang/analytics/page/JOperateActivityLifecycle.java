/*
 * Implements all seven ActivityLifecycleCallbacks methods with empty bodies, so registering an
 * instance changes nothing at runtime. The class is public and not final, so a subclass can
 * override only the callbacks it needs and inherit the empty rest.
 */
package cn.jiguang.analytics.page;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The second callback ReportHelper registers (for the operate module). Nothing in the tree says
 * what it hands on, so it holds no logic of its own.
 */
public class JOperateActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Static store of facts about the host app that the network code reads: context, ids, process name
 * and whether the app is in the background. setContext must run before the background flag means
 * anything, because it installs the lifecycle tracker that flips the flag. Until then
 * isAppBackground returns false.
 */
package anet.channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import anet.channel.util.AppLifecycle;

import java.util.List;

/**
 * Runtime facts of the app the network SDK runs in.
 */
public class GlobalAppRuntimeInfo {
    private static volatile Context context;
    private static volatile String ttid;
    private static volatile String utdid;
    private static volatile String currentProcess;
    private static volatile long initTime;
    private static volatile boolean background;
    private static volatile List<String> bucketInfo;

    public static void setContext(Context ctx) {
        context = ctx;
        // Each call with a context whose application context is an Application registers another
        // tracker, each with its own counter.
        if (ctx != null && ctx.getApplicationContext() instanceof Application) {
            ((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(new ForegroundTracker());
        }
    }

    public static Context getContext() { return context; }
    public static void setTtid(String v) { ttid = v; }
    public static void setUtdid(String v) { utdid = v; }
    public static void setCurrentProcess(String v) { currentProcess = v; }
    public static void setInitTime(long t) { initTime = t; }
    public static boolean isAppBackground() { return background; }
    public static List<String> getBucketInfo() { return bucketInfo; }

    public static String getCurrentProcess() {
        // When no process name was set, falls back to the package name, which is the main process
        // name, and caches it.
        if (currentProcess == null && context != null) {
            currentProcess = context.getPackageName();
        }
        return currentProcess;
    }

    /** Whether this is the app's main process (named after the package). */
    public static boolean isTargetProcess() {
        String p = getCurrentProcess();
        // Returns true when nothing is known: with no context or no process name, the process is
        // treated as the main one.
        return context == null || p == null || p.equals(context.getPackageName());
    }

    /** Counts the started activities: with none started the app is in the background. */
    private static class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        private int started;

        public void onActivityStarted(Activity a) { started++; background = false; }
        public void onActivityStopped(Activity a) {
            // The count never goes below zero. A stop without a matching start, such as for an
            // activity started before registration, still marks the app as in the background.
            if (started > 0) started--;
            if (started == 0) {
                background = true;
                AppLifecycle.lastEnterBackgroundTime = System.currentTimeMillis();
            }
        }
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}

/*
 * Stand-in for the analytics library's launch-scene identifier. It knows only when it was
 * given the context (taken as the launch time); a URL launch, device level and buckets are
 * not identified here.
 */
package com.taobao.analysis.scene;

import android.content.Context;

public class SceneIdentifier {
    private static volatile long launchTime;

    public static void setContext(Context context) {
        if (launchTime == 0) {
            launchTime = System.currentTimeMillis();
        }
    }

    public static boolean isUrlLaunch() { return false; }
    public static long getAppLaunchTime() { return launchTime; }
    public static long getLastLaunchTime() { return 0; }
    public static int getDeviceLevel() { return 0; }
    public static int getStartType() { return 1; }
    public static String getBucketInfo() { return null; }
}

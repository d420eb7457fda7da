/*
 * Stand-in for the cloud telemetry library (not in this build): hands out log-only trackers; its
 * crash defence has seen no crashes, so every SDK may start.
 */
package com.alibaba.sdk.android.utils;

import android.app.Application;

import com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback;

public class AlicloudTrackerManager {
    private static AlicloudTrackerManager instance;

    public static synchronized AlicloudTrackerManager getInstance(Application app) {
        if (instance == null) {
            instance = new AlicloudTrackerManager();
        }
        return instance;
    }

    public AlicloudTracker getTracker(String sdkId, String version) {
        return new AlicloudTracker(sdkId + "/" + version);
    }

    public boolean registerCrashDefend(String sdkId, String version, int limit, int days, SDKMessageCallback cb) {
        return true;
    }
}

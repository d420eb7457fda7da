/*
 * Stand-in for the cloud telemetry tracker (not in this build): hits are written to the log under
 * the tag AlicloudTracker, with the global properties, instead of being uploaded.
 */
package com.alibaba.sdk.android.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AlicloudTracker {
    private final String sdkId;
    private final Map<String, String> globals = new HashMap<>();

    AlicloudTracker(String sdkId) {
        this.sdkId = sdkId;
    }

    public void sendCustomHit(String event, Map<String, String> params) {
        Log.i("AlicloudTracker", sdkId + " " + event + " " + params + " " + globals);
    }

    public void setGlobalProperty(String key, String value) {
        globals.put(key, value);
    }
}

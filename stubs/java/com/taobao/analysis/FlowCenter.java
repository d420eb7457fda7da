/*
 * Stand-in for the traffic-analysis library's flow center (an outside analytics library).
 * It keeps the total up and down bytes per referrer; nothing is sent anywhere.
 */
package com.taobao.analysis;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowCenter {
    private static final FlowCenter instance = new FlowCenter();
    private final Map<String, long[]> totals = new ConcurrentHashMap<>();

    public static FlowCenter getInstance() {
        return instance;
    }

    public synchronized void commitFlow(Context context, String refer, String protocolType, String reqIdentifier, long upstream, long downstream) {
        long[] t = totals.get(String.valueOf(refer));
        if (t == null) {
            t = new long[2];
            totals.put(String.valueOf(refer), t);
        }
        t[0] += upstream;
        t[1] += downstream;
    }
}

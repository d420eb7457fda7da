/*
 * A global on/off flag, volatile so a change made on any thread is seen by later HttpDnsLog calls.
 */
package com.alibaba.sdk.android.httpdns;

/** The DNS SDK's debug switch. */
public class DebugSwitch {
    private static volatile boolean debug = false;

    public static void setEnabled(boolean enabled) {
        debug = enabled;
    }

    public static boolean isEnabled() {
        return debug;
    }
}

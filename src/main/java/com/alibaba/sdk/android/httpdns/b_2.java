package com.alibaba.sdk.android.httpdns;

/** The DNS SDK's debug switch. */
public class b_2 {
    private static volatile boolean debug = false;

    public static void a(boolean enabled) {
        debug = enabled;
    }

    public static boolean a() {
        return debug;
    }
}

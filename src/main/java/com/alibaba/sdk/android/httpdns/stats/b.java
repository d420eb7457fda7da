package com.alibaba.sdk.android.httpdns.stats;

/** Switches the statistics on or off (remote config). */
public interface b {
    void e(boolean enabled);
}

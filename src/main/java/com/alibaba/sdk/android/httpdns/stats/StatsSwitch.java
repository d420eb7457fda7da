/*
 * BeaconConfigManager.applyStatsEnabled calls implementations with the setting it decided.
 */
package com.alibaba.sdk.android.httpdns.stats;

/** Switches the statistics on or off (remote config). */
public interface StatsSwitch {
    void setStatsEnabled(boolean enabled);
}

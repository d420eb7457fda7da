/*
 * Singleton sink for statistics objects. A non-null one is written with its toString at debug
 * level, and only when that level is enabled.
 */
package anet.channel.appmonitor;

import anet.channel.util.ALog;

/**
 * Receives the statistics of the network SDK and writes them to the log.
 */
public class AppMonitor {
    private static final AppMonitor instance = new AppMonitor();

    public static AppMonitor getInstance() {
        return instance;
    }

    public void commitStat(Object stat) {
        if (stat != null && ALog.isPrintLog(ALog.LEVEL_D)) {
            ALog.d("anet.AppMonitor", String.valueOf(stat), null);
        }
    }
}

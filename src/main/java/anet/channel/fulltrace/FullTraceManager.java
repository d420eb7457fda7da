/*
 * Singleton that makes trace ids and logs committed request statistics at debug level only. It
 * stores nothing it is given.
 */
package anet.channel.fulltrace;

import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;

import java.util.UUID;

/**
 * Full-trace ids of requests and the committed request traces.
 */
public class FullTraceManager {
    private static final FullTraceManager instance = new FullTraceManager();
    private volatile LaunchScene sceneInfo;

    public static FullTraceManager getInstance() {
        return instance;
    }

    public String createRequest() {
        // A random UUID with its dashes removed: 32 hexadecimal characters, so ids practically
        // never repeat.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void commitRequest(String traceId, RequestStatistic rs) {
        if (ALog.isPrintLog(ALog.LEVEL_D)) {
            ALog.d("anet.FullTrace", "commit", traceId, "statistic", rs);
        }
    }

    /** The launch scene, or null when none has been identified. */
    public LaunchScene getSceneInfo() {
        return sceneInfo;
    }
}

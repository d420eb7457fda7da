/*
 * Outside analysis that creates trace ids, takes finished request statistics, and reports the
 * launch scene as SceneInfo.
 */
package anet.channel.fulltrace;

import anet.channel.statist.RequestStatistic;

/**
 * An outside full-trace analysis the network SDK can hand its requests to.
 */
public interface IFullTraceAnalysis {
    void commitRequest(String traceId, RequestStatistic rs);

    String createRequest();

    SceneInfo getSceneInfo();
}

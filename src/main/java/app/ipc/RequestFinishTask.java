/*
 * Completes a request once its response is finished. It stamps timing fields on the callback's
 * RequestStatistic, updates the callback's scope from it, hands the callback to the remote
 * listener and marks the connection's stream as ended. When a statistic exists, it is then
 * enriched with bucket, background, launch-scene and user info. It is committed to AppMonitor,
 * with extra RequestMonitor commits in some cases, and passed to FailedRequestDetector. The
 * callback's scope is cached under the session URL. The timing fields are set before setConfig, so
 * the listener sees them.
 */
package app.ipc;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.appmonitor.AppMonitor;
import anet.channel.detect.FailedRequestDetector;
import anet.channel.fulltrace.FullTraceManager;
import anet.channel.fulltrace.LaunchScene;
import anet.channel.statist.RequestMonitor;
import anet.channel.statist.RequestStatistic;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.strategy.utils.AddressUtils;
import anet.channel.util.ALog;

import codec.text.decode.StringDecoder;
import app.net.quality.parcel.IRemoteService;
import app.net.quality.parcel.NetworkResponse;
import net.rentarex.memory.CacheFactory;
import app.network.config.NetworkConfig;

import java.util.List;

/**
 * Runs after the request completes, either success or failure: updates and commits the
 * statistics and notifies the listener.
 */
public class RequestFinishTask implements Runnable {
    public final ResponseHandler connection;
    public final NetworkResponse callback;
    public final IRemoteService listener;

    public RequestFinishTask(ResponseHandler con, NetworkResponse callback, IRemoteService listener) {
        this.connection = con;
        this.callback = callback;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        if (callback != null) {
            // User data is cleared before anything else, so the callback reaches the listener
            // without it.
            callback.setUserData(null);
        }
        // Any Throwable ends the task silently, so a failure at one step skips every later commit,
        // cache write and detector call.
        try {
            long startTime = System.currentTimeMillis();
            RequestStatistic statistic = callback.statistic;
            if (statistic != null) {
                statistic.rspCbStart = startTime;
                statistic.lastProcessTime = startTime - statistic.rspEnd;
                // oneWayTime adds the retry cost to the time from request start to callback start;
                // with start 1000, rspCbStart 1500 and retryCostTime 200, it is 700.
                statistic.oneWayTime = statistic.retryCostTime + (statistic.rspCbStart - statistic.start);
                callback.getScope().updateFrom(statistic);
            }
            listener.setConfig(callback);
            if (statistic != null) {
                // callbackTime runs from startTime to after setConfig returns, so it covers the
                // scope update as well as the listener call.
                long stopTime1 = System.currentTimeMillis();
                statistic.rspCbEnd = stopTime1;
                statistic.callbackTime = stopTime1 - startTime;
                FullTraceManager.getInstance().commitRequest(statistic.traceId, statistic);
            }
            if (ResponseHandler.getResponse(connection) != null) {
                ResponseHandler.getResponse(connection).markEnd();
            }
            if (statistic != null) {
                StringBuilder log = new StringBuilder();
                log.append(StringDecoder.decode("")).append(statistic.traceId);
                log.append(StringDecoder.decode(""));
                log.append(StringDecoder.decode("")).append(statistic.toString());
                ALog.e(StringDecoder.decode(""), log.toString(), ResponseHandler.getSeq(connection));
                // bucket info comes as key/value pairs
                List buckets = GlobalAppRuntimeInfo.getBucketInfo();
                if (buckets != null) {
                    // Entries are read as key, value pairs, and the bound size - 1 drops a
                    // trailing unpaired key: a size of 5 yields pairs at 0-1 and 2-3 and ignores
                    // index 4.
                    for (int i = 0, size = buckets.size(); i < size - 1; i += 2) {
                        statistic.putExtra((String) buckets.get(i), buckets.get(i + 1));
                    }
                }
                if (GlobalAppRuntimeInfo.isAppBackground()) {
                    statistic.putExtra(StringDecoder.decode(""), NetworkStatusHelper.getRestrictBackgroundStatus());
                }
                LaunchScene startInfo = FullTraceManager.getInstance().getSceneInfo();
                if (startInfo != null) {
                    ALog.i(StringDecoder.decode(""), startInfo.toString(), ResponseHandler.getSeq(connection));
                    statistic.sinceInitTime = statistic.start - startInfo.appLaunchTime;
                    statistic.startType = startInfo.startType;
                    // sinceLastLaunchTime is filled only when startType is not 1; otherwise it
                    // keeps its prior value.
                    if (statistic.startType != 1) {
                        statistic.sinceLastLaunchTime = startInfo.appLaunchTime - startInfo.lastLaunchTime;
                    }
                    statistic.deviceLevel = startInfo.deviceLevel;
                    statistic.isFromExternal = startInfo.isUrlLaunch ? 1 : 0;
                    statistic.speedBucket = startInfo.speedBucket;
                    statistic.abTestBucket = startInfo.abTestBucket;
                }
                statistic.serializeTransferTime = statistic.reqServiceTransmissionEnd - statistic.netReqStart;
                //- copy userInfo to statistic
                statistic.userInfo = ResponseHandler.getSession(connection).getHeader(StringDecoder.decode(""));
                AppMonitor.getInstance().commitStat(statistic);
                // A request that passes this check and also has an IPv6 ip or host is committed as
                // a RequestMonitor twice, once by each check.
                if (NetworkConfig.isStatisticHost(statistic)) {
                    AppMonitor.getInstance().commitStat(new RequestMonitor(statistic));
                }
                try {
                    String ip = statistic.ip;
                    String host = null;
                    if (statistic.extra != null) {
                        host = statistic.extra.optString(StringDecoder.decode(""));
                    }
                    if (AddressUtils.isIPv6Address(ip) || AddressUtils.isIPv6Address(host)) {
                        AppMonitor.getInstance().commitStat(new RequestMonitor(statistic));
                    }
                } catch (Exception e) {
                }
                CacheFactory.getCache().put(ResponseHandler.getSession(connection).getUrlString(), callback.getScope());
                FailedRequestDetector.onRequestFinished(statistic);
            }
        } catch (Throwable throwable) {
        }
    }
}

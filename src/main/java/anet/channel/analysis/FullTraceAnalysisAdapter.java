/*
 * Bridges request statistics and launch scene data to the full trace analysis library, and becomes
 * a no-op when that library cannot be loaded. The constructor probes once, hands the app context
 * to SceneIdentifier and fixes enabled. createRequest obtains a request identifier from the
 * library, and commitRequest later takes such an identifier with a RequestStatistic, copies its
 * fields into a RequestInfo and submits it. getSceneInfo copies launch and device values and an
 * A/B bucket id into the channel's own SceneInfo type.
 */
package anet.channel.analysis;

import android.text.TextUtils;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.fulltrace.IFullTraceAnalysis;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;

import com.taobao.analysis.abtest.ABTestCenter;
import com.taobao.analysis.fulltrace.FullTraceAnalysis;
import com.taobao.analysis.fulltrace.RequestInfo;
import com.taobao.analysis.scene.SceneIdentifier;

import obfuscation.string.decoder.StringDecoder;

/**
 * external fulltrace analysis tools
 *
 */
public class FullTraceAnalysisAdapter implements IFullTraceAnalysis {

    /**
     * Set only in the constructor; each public method checks it first and returns null or does
     * nothing when false.
     */
    private boolean enabled;

    public FullTraceAnalysisAdapter() {
        // enabled only when the analysis library is on the classpath
        try {
            Class.forName(StringDecoder.decode(""));
            // Runs only after the probe succeeds; an Exception thrown here also leaves the adapter
            // disabled.
            SceneIdentifier.setContext(GlobalAppRuntimeInfo.getContext());
            enabled = true;
        } catch (Exception e) {
            enabled = false;
            ALog.e(StringDecoder.decode(""),
                    StringDecoder.decode(""), null);
        }
    }

    @Override
    public void commitRequest(String reqIdentifier, RequestStatistic rs) {
        if (!enabled) {
            return;
        }
        // TextUtils.isEmpty treats null as empty, so the null createRequest returns when disabled
        // is also dropped here.
        if (rs == null || TextUtils.isEmpty(reqIdentifier)) {
            return;
        }
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.host = rs.host;
        requestInfo.bizId = rs.bizId;
        requestInfo.url = rs.url;
        requestInfo.retryTimes = rs.retryTimes;
        requestInfo.netType = rs.netType;
        requestInfo.protocolType = rs.protocolType;
        requestInfo.ret = rs.ret;
        // Always false here rather than copied from rs, unlike isReqMain and isReqSync.
        requestInfo.isCbMain = false;
        requestInfo.isReqMain = rs.isReqMain;
        requestInfo.isReqSync = rs.isReqSync;
        // The status code goes out as text, so 200 becomes "200".
        requestInfo.netErrorCode = String.valueOf(rs.statusCode);
        requestInfo.pTraceId = rs.pTraceId;

        // Several timing fields change names on the way: reqServiceTransmissionEnd becomes
        // netReqServiceBindEnd, reqStart becomes netReqProcessStart, sendStart becomes
        // netReqSendStart and rspEnd becomes netRspRecvEnd.
        requestInfo.netReqStart = rs.netReqStart;
        requestInfo.netReqServiceBindEnd = rs.reqServiceTransmissionEnd;
        requestInfo.netReqProcessStart = rs.reqStart;
        requestInfo.netReqSendStart = rs.sendStart;
        requestInfo.netRspRecvEnd = rs.rspEnd;
        requestInfo.netRspCbDispatch = rs.rspCbDispatch;
        requestInfo.netRspCbStart = rs.rspCbStart;
        requestInfo.netRspCbEnd = rs.rspCbEnd;

        // Header and body sizes are summed for each direction, so a 200-byte header with a
        // 1000-byte body gives 1200.
        requestInfo.reqDeflateSize = rs.reqHeadDeflateSize + rs.reqBodyDeflateSize;
        requestInfo.reqInflateSize = rs.reqHeadInflateSize + rs.reqBodyInflateSize;

        requestInfo.rspDeflateSize = rs.rspHeadDeflateSize + rs.rspBodyDeflateSize;
        requestInfo.rspInflateSize = rs.rspHeadInflateSize + rs.rspBodyInflateSize;
        requestInfo.serverRT = rs.serverRT;
        requestInfo.sendDataTime = rs.sendDataTime;
        requestInfo.firstDataTime = rs.firstDataTime;
        requestInfo.recvDataTime = rs.recDataTime;

        FullTraceAnalysis.getInstance().commitRequest(reqIdentifier, StringDecoder.decode(""), requestInfo);
    }

    @Override
    public String createRequest() {
        if (!enabled) {
            return null;
        }
        return FullTraceAnalysis.getInstance().createRequest(StringDecoder.decode(""));
    }

    @Override
    public anet.channel.fulltrace.SceneInfo getSceneInfo() {
        if (!enabled) {
            return null;
        }
        // Filled from SceneIdentifier's static getters after the constructor has set its context.
        anet.channel.fulltrace.SceneInfo sceneInfo = new anet.channel.fulltrace.SceneInfo();
        sceneInfo.isUrlLaunch = SceneIdentifier.isUrlLaunch();
        sceneInfo.appLaunchTime = SceneIdentifier.getAppLaunchTime();
        sceneInfo.lastLaunchTime = SceneIdentifier.getLastLaunchTime();
        sceneInfo.deviceLevel = SceneIdentifier.getDeviceLevel();
        sceneInfo.startType = SceneIdentifier.getStartType();
        sceneInfo.bucketInfo = SceneIdentifier.getBucketInfo();
        sceneInfo.abTestBucketId = ABTestCenter.getUTABTestBucketId(StringDecoder.decode(""));
        return sceneInfo;
    }
}

/*
 * Forwards per-request traffic records to the flow analysis library when it can be loaded, and
 * drops them otherwise. The constructor probes once and fixes enabled for the instance's lifetime,
 * and commitFlow passes the app context with the flow's referrer, protocol type, request
 * identifier and upstream and downstream counts.
 */
package anet.channel.analysis;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.flow.FlowStat;
import anet.channel.flow.INetworkAnalysis;
import anet.channel.util.ALog;

import com.taobao.analysis.FlowCenter;

import obfuscation.string.decoder.StringDecoder;

public class FlowAnalysisAdapter implements INetworkAnalysis {

    private boolean enabled;

    public FlowAnalysisAdapter() {
        // enabled only when the flow analysis library is on the classpath
        try {
            Class.forName(StringDecoder.decode(""));
            enabled = true;
        } catch (Exception e) {
            enabled = false;
            ALog.e(StringDecoder.decode(""),
                    StringDecoder.decode(""), null);
        }
    }
    @Override
    public void commitFlow(FlowStat flow) {
        // Checked on each call so FlowCenter is never touched after a failed probe.
        if (!enabled) {
            return;
        }
        FlowCenter.getInstance().commitFlow(GlobalAppRuntimeInfo.getContext(), flow.refer, flow.protocoltype, flow.req_identifier, flow.upstream, flow.downstream);
    }
}

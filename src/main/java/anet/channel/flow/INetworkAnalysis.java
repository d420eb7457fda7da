/*
 * Receiver of FlowStat traffic records through commitFlow.
 */
package anet.channel.flow;

public interface INetworkAnalysis {
    void commitFlow(FlowStat flow);
}

/*
 * Singleton INetworkAnalysis whose commitFlow has an empty body, so every committed FlowStat is
 * dropped without being stored.
 */
package anet.channel.flow;

/**
 * Takes the traffic records of finished requests; nothing in this program registers an
 * analysis to hand them to, so they end here.
 */
public class NetworkAnalysis implements INetworkAnalysis {
    private static final NetworkAnalysis instance = new NetworkAnalysis();

    public static NetworkAnalysis getInstance() {
        return instance;
    }

    @Override
    public void commitFlow(FlowStat flow) {
    }
}

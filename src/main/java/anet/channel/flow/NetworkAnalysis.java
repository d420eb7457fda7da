package anet.channel.flow;

/**
 * Hands traffic records to the registered analysis, if any.
 */
public class NetworkAnalysis implements INetworkAnalysis {
    private static final NetworkAnalysis instance = new NetworkAnalysis();
    private volatile INetworkAnalysis delegate;

    public static NetworkAnalysis getInstance() {
        return instance;
    }

    public static void setInstance(INetworkAnalysis analysis) {
        instance.delegate = analysis;
    }

    @Override
    public void commitFlow(FlowStat flow) {
        INetworkAnalysis d = delegate;
        if (d != null && flow != null) {
            d.commitFlow(flow);
        }
    }
}

package anet.channel.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners of network quality changes, each with an optional filter.
 */
public class a {
    private static final a instance = new a();
    private static final QualityChangeFilter ALL = new QualityChangeFilter() {
        @Override
        public boolean accept(NetworkSpeed speed) {
            return true;
        }
    };
    private final Map<INetworkQualityChangeListener, QualityChangeFilter> listeners = new ConcurrentHashMap<>();

    public static a a() {
        return instance;
    }

    public void a(INetworkQualityChangeListener listener, QualityChangeFilter filter) {
        if (listener != null) listeners.put(listener, filter == null ? ALL : filter);
    }

    public void a(INetworkQualityChangeListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    void a(NetworkSpeed speed) {
        for (Map.Entry<INetworkQualityChangeListener, QualityChangeFilter> e : listeners.entrySet()) {
            if (e.getValue().accept(speed)) e.getKey().onNetworkQualityChanged(speed);
        }
    }
}

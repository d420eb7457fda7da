/*
 * Singleton map from listener to filter. BandwidthSampler calls notifyListeners, which passes a
 * new speed to each listener whose filter accepts it, on the sampler's thread.
 */
package anet.channel.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners of network quality changes, each with an optional filter.
 */
public class QualityChangeNotifier {
    private static final QualityChangeNotifier instance = new QualityChangeNotifier();
    private static final QualityChangeFilter ALL = new QualityChangeFilter() {
        @Override
        public boolean accept(NetworkSpeed speed) {
            return true;
        }
    };
    private final Map<INetworkQualityChangeListener, QualityChangeFilter> listeners = new ConcurrentHashMap<>();

    public static QualityChangeNotifier getInstance() {
        return instance;
    }

    public void addListener(INetworkQualityChangeListener listener, QualityChangeFilter filter) {
        // Adding a listener again replaces its filter, because the listener is the map key. A null
        // filter means the listener hears every change.
        if (listener != null) listeners.put(listener, filter == null ? ALL : filter);
    }

    public void removeListener(INetworkQualityChangeListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    void notifyListeners(NetworkSpeed speed) {
        // The concurrent map lets listeners be added or removed during a notification without an
        // exception. Such a change may or may not be seen by this pass.
        for (Map.Entry<INetworkQualityChangeListener, QualityChangeFilter> e : listeners.entrySet()) {
            if (e.getValue().accept(speed)) e.getKey().onNetworkQualityChanged(speed);
        }
    }
}

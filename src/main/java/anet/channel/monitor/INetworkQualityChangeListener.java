/*
 * Told by QualityChangeNotifier when the sampled network speed changes.
 */
package anet.channel.monitor;

public interface INetworkQualityChangeListener {
    void onNetworkQualityChanged(NetworkSpeed speed);
}

/*
 * Static entry point over the shared BandwidthSampler and QualityChangeNotifier singletons. It
 * starts and stops bandwidth sampling, adds and removes quality-change listeners, and reads the
 * current score and speed. Within this class only startQualityMonitorOnce reads or sets the
 * started flag; startQualityMonitor and stopQualityMonitor call the sampler directly.
 * getNetworkSpeed turns the sampler's speed code into a NetworkSpeed, and
 * getLegacyNetworkSpeedLevel maps that result onto NetworkSpeedLevel.
 */
package app.net.quality;

import android.content.Context;

import anet.channel.monitor.BandwidthSampler;
import anet.channel.monitor.INetworkQualityChangeListener;
import anet.channel.monitor.NetworkSpeed;
import anet.channel.monitor.QualityChangeFilter;
import anet.channel.monitor.QualityChangeNotifier;
import anet.channel.util.ALog;

import common.text.codec.StringDecoder;
import network.channel.monitor.speed.NetworkSpeedLevel;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkQualityMonitor {

    /**
     * Set to true by the first startQualityMonitorOnce call. Nothing in this class clears it, so
     * after stopQualityMonitor a later startQualityMonitorOnce does nothing; startQualityMonitor
     * is the method that starts sampling again.
     */
    public static AtomicBoolean started = new AtomicBoolean(false);

    private static final String TAG = StringDecoder.decode("");

    /**
     * 开始进行网络质量监控
     * 只需调用一次，调用过一次后更多调用不会生效
     *
     * @param context 上下文
     * @deprecated Use {@link #startQualityMonitorOnce()} instead
     */
    @Deprecated
    public static synchronized void initQualityMonitor(Context context) {
        // The Context argument is not used, so this behaves exactly like startQualityMonitorOnce.
        startQualityMonitorOnce();
    }

    /**
     * 开始进行网络质量监控
     * 只需调用一次，调用过一次后更多调用不会生效
     */
    public synchronized static void startQualityMonitorOnce () {
        // compareAndSet lets only the first caller start the sampler. The flag is already true
        // before start runs, so it stays true even if start throws.
        if (started.compareAndSet(false, true)) {
            BandwidthSampler.getInstance().start();
        }
    }

    /**
     * 停止进行网络质量监控
     *
     */
    public static void stopQualityMonitor () {
        try {
            // Any Throwable from the sampler is logged and swallowed, so callers never get an
            // exception from stopping.
            BandwidthSampler.getInstance().stop();
        }catch (Throwable e) {
            ALog.e(TAG, StringDecoder.decode(""),null, e);
        }
    }

    /**
     * 开始进行网络质量监控
     *
     */
    public static void startQualityMonitor () {
        try {
            // Starts sampling whatever the started flag says and leaves the flag unchanged. Errors
            // are logged, not thrown.
            BandwidthSampler.getInstance().start();
        }catch (Throwable e) {
            ALog.e(TAG, StringDecoder.decode(""),null, e);
        }
    }

    /**
     * 注册网络质量改变的回调
     *
     * @param listener 回调
     */
    public static void registerListener(INetworkQualityChangeListener listener) {
        // The null filter is passed on unchanged; the notifier decides how a listener without a
        // filter is handled.
        registerListenerWithFilter(listener,null);
    }

    /**
     * 注册网络质量改变的回调
     * @param filter 过滤器
     */
    public static void registerListenerWithFilter(INetworkQualityChangeListener listener, QualityChangeFilter filter) {
        QualityChangeNotifier.getInstance().addListener(listener,filter);
    }
    /**
     * 取消注册网络质量改变的回调
     *
     * @param listener 回调
     */
    public static void unregisterListener(INetworkQualityChangeListener listener) {
        QualityChangeNotifier.getInstance().removeListener(listener);
    }

    /**
     * 获取当前的网络质量分数
     */
    public static double getNetworkScore () {
        // There is no try/catch here, unlike getNetworkSpeed, so a failure in the sampler reaches
        // the caller.
        return BandwidthSampler.getInstance().getScore();
    }

    /**
     * 获取当前的网络质量代码，出错时返回 Fast
     * @see anet.channel.monitor.NetworkSpeed
     */
    public static NetworkSpeed getNetworkSpeed() {
        try {
            // Errors thrown by the sampler or by valueOfCode are caught below, and the method
            // returns Fast instead.
            return NetworkSpeed.valueOfCode(BandwidthSampler.getInstance().getSpeedCode());
        } catch (Throwable e) {
            ALog.e(TAG, StringDecoder.decode(""),null, e);
            return NetworkSpeed.Fast;
        }
    }

    /**
     * 获取当前网络质量的分级
     * @return 网络质量等级
     * @deprecated Use {@link #getNetworkSpeed()} instead
     */
    @Deprecated
    public static NetworkSpeedLevel getLegacyNetworkSpeedLevel() {
        // Goes through getNetworkSpeed, so an error there yields the level for Fast's code.
        return NetworkSpeedLevel.fromCode(getNetworkSpeed().getCode());
    }
}

/*
 * Probes a UDP server endpoint. A request payload is built from a LocationReporter and sent over a
 * fresh DatagramSocket, and the reply is decoded into a ReportPolicy. On success the policy fields
 * and the working endpoint are saved to PreferenceStore. Built with a TaskRunner and AddressPool,
 * each call() takes the next address using the reporter's flags and passes a successful policy to
 * the runner's setResult. Built with a fixed endpoint and host set, it probes only that endpoint
 * and just returns the policy. Failed probes are also saved through saveRecord with their code and
 * elapsed time.
 */
package cn.jiguang.connect;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import protect.protect.strings.StringDecoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.Callable;

import cn.jiguang.cache2.RequestCacheManager;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.config5.SdkConfig;
import cn.jiguang.dispatch.CodedException;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.util2.NetworkUtils;

public class UdpProbeTask
implements Callable<Object> {
    private final TaskRunner callback;
    private final AddressPool endpointSource;
    private final LocationReporter requestBuilder;
    private HostPort endpoint;
    private Set<String> hosts;

    public UdpProbeTask(LocationReporter requestBuilder, HostPort endpoint, Set<String> set) {
        this.requestBuilder = requestBuilder;
        this.callback = null;
        this.endpointSource = null;
        this.endpoint = endpoint;
        this.hosts = set;
    }

    /**
     * Leaves endpoint and hosts null, so probeNext always takes the pool path for this instance.
     */
    public UdpProbeTask(LocationReporter requestBuilder, TaskRunner callback, AddressPool addressPool) {
        this.requestBuilder = requestBuilder;
        this.callback = callback;
        this.endpointSource = addressPool;
    }

    /**
     * A null or empty policy stores nothing. Otherwise eight items are written in one putAll call.
     * They are the joined blocked and allowed cell, wifi and IP lists, the extra value as a string
     * or null, the enabled flag, and the current elapsedRealtime. The network type name follows in
     * a second putAll call.
     */
    private static void reportResult(Context context, ReportPolicy reportPolicy) {
        if (reportPolicy == null || reportPolicy.isEmpty()) {
            return;
        }
        String cellCodes = HostPort.join(reportPolicy.blockedCells);
        String wifiCodes = HostPort.join(reportPolicy.blockedWifis);
        String networkTypeName = NetworkUtils.getNetworkTypeName(context);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + cellCodes + StringDecoder.decode("") + wifiCodes + StringDecoder.decode("") + networkTypeName);
        ConfigItem[] items = new ConfigItem[8];
        items[0] = (ConfigItem<String>) ((ConfigItem) ConfigItem.stringSyncedDefault()).setValue(cellCodes);
        items[1] = (ConfigItem<String>) ((ConfigItem) ConfigItem.stringSyncedAlt()).setValue(wifiCodes);
        items[2] = (ConfigItem<String>) ((ConfigItem) ConfigItem.stringForcedByFlagAlt(false)).setValue(HostPort.join(reportPolicy.allowedCells));
        items[3] = (ConfigItem<String>) ((ConfigItem) ConfigItem.stringForcedByFlagAlt(true)).setValue(HostPort.join(reportPolicy.allowedWifis));
        items[4] = (ConfigItem<String>) ((ConfigItem) ConfigItem.stringSyncedTwo()).setValue(HostPort.join(reportPolicy.allowedIps));
        items[5] = (ConfigItem<String>) ((ConfigItem) ConfigItem.stringForcedSynced()).setValue(reportPolicy.extra != null ? reportPolicy.extra.toString() : null);
        items[6] = ConfigItem.booleanFalseAlt().setValue(Boolean.valueOf(reportPolicy.enabled));
        items[7] = ConfigItem.longZeroDefault().setValue(Long.valueOf(SystemClock.elapsedRealtime()));
        PreferenceStore.putAll(context, items);
        PreferenceStore.putAll(context, new ConfigItem[]{(ConfigItem<String>) ((ConfigItem) ConfigItem.stringWithPrefixAltThree())
                .setValue(networkTypeName)});
    }

    // Returns {status code or ReportPolicy, elapsed round-trip millis}.
    private Object[] probeEndpoint(DatagramSocket datagramSocket, InetAddress inetAddress, int port) {
        // Defaults are code 0 and elapsed 0. Elapsed stays 0 when building the payload fails, and
        // that case returns before any cache entry is made.
        Object[] result = new Object[]{0, 0L};
        byte[] payload;
        try {
            payload = this.requestBuilder.getPayload(this.hosts);
        }
        catch (CodedException codedException) {
            result[0] = codedException.getCode();
            return result;
        }
        // The cache key is created before sending so each outcome below updates the same entry.
        // The outcome is 3 for a send failure, the exception's code for a decode failure, 6 for an
        // empty policy and 0 for success.
        String requestKey = RequestCacheManager.getInstance().cacheIntRequest(inetAddress.getHostAddress(), port);
        DatagramPacket datagramPacket = new DatagramPacket(payload, payload.length, inetAddress, port);
        // Only the send-and-receive call is timed; elapsed is also filled in when the send throws.
        long startTime = SystemClock.uptimeMillis();
        byte[] response;
        try {
            response = UdpTransport.sendAndReceive(datagramSocket, datagramPacket);
        }
        catch (Exception exception) {
            RequestCacheManager.getInstance().updateIntRequest(requestKey, 3);
            result[0] = 3;
            result[1] = SystemClock.uptimeMillis() - startTime;
            return result;
        }
        result[1] = SystemClock.uptimeMillis() - startTime;
        byte[] decoded;
        try {
            decoded = UdpTransport.decodeResponse(response);
        }
        catch (CodedException codedException) {
            result[0] = codedException.getCode();
            RequestCacheManager.getInstance().updateIntRequest(requestKey, codedException.getCode());
            return result;
        }
        // The decoded bytes are turned into text with the platform default charset.
        ReportPolicy reportPolicy = new ReportPolicy(new String(decoded));
        if (reportPolicy.isEmpty()) {
            result[0] = 6;
            RequestCacheManager.getInstance().updateIntRequest(requestKey, 6);
            return result;
        }
        RequestCacheManager.getInstance().updateIntRequest(requestKey, 0);
        UdpProbeTask.reportResult(this.requestBuilder.context, reportPolicy);
        // Set after reportResult, so the endpoint is not among the items that call stores.
        reportPolicy.lastLocation = new HostPort(inetAddress, port);
        result[0] = reportPolicy;
        return result;
    }

    public ReportPolicy probeNext() {
        try {
            if (this.endpointSource != null) {
                // In pool mode, the reporter's current flags decide which address nextAddress
                // returns.
                int flags = this.requestBuilder.queryFlags();
                return this.probe(this.endpointSource.nextAddress(flags));
            }
            return this.probe(this.endpoint);
        }
        catch (Throwable throwable) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + throwable);
            return null;
        }
    }

    public ReportPolicy probe(HostPort hostPort) {
        // Returns before opening a socket when there is no endpoint or it has no resolved address.
        if (hostPort == null || hostPort.resolvedAddress == null) {
            return null;
        }
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // A non-empty SdkConfig.primaryId replaces the address, resolved by name, which may do
            // a DNS lookup. A positive platformCode replaces the port. Both changes are written
            // into the passed HostPort, so the caller's object keeps them.
            if (!TextUtils.isEmpty(SdkConfig.primaryId)) {
                hostPort.resolvedAddress = InetAddress.getByName(SdkConfig.primaryId);
            }
            int portOverride = SdkConfig.platformCode;
            if (portOverride > 0) {
                hostPort.port = portOverride;
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + hostPort.resolvedAddress + StringDecoder.decode("") + hostPort.port);
            Object[] result = this.probeEndpoint(datagramSocket, hostPort.resolvedAddress, hostPort.port);
            if (result[0] instanceof ReportPolicy) {
                // On success the reporter's flags are updated with whether the address was IPv4.
                // The endpoint string is stored under a key chosen by that same flag. The runner,
                // if any, is given the policy, which stops its other probes.
                boolean isIpv4 = hostPort.resolvedAddress instanceof Inet4Address;
                this.requestBuilder.updateFlags(isIpv4);
                PreferenceStore.putAll(this.requestBuilder.context, new ConfigItem[]{(ConfigItem<String>) ((ConfigItem) ConfigItem.stringSyncedByFlag(isIpv4))
                        .setValue(hostPort.toString())});
                if (this.callback != null) {
                    this.callback.setResult(result[0]);
                }
                return (ReportPolicy) result[0];
            }
            // On failure result[0] is always an Integer code and result[1] a Long, as
            // probeEndpoint sets them.
            int code = (Integer) result[0];
            long elapsed = (Long) result[1];
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + code + StringDecoder.decode("") + hostPort.resolvedAddress + StringDecoder.decode("") + hostPort.port);
            this.requestBuilder.saveRecord(1, hostPort.resolvedAddress.getHostAddress(), hostPort.port, ServerTimeSync.getAdjustedNowSeconds(this.requestBuilder.context), elapsed, code);
        }
        catch (Throwable throwable) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + throwable);
        }
        finally {
            // The socket is closed on every path, including success and thrown errors.
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                }
                catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Lets a TaskRunner submit this task; the Callable result is the policy or null.
     */
    @Override
    public Object call() {
        return this.probeNext();
    }
}

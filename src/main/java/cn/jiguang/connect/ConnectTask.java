/*
 * Makes one attempt to open a socket to a single address, run as a Callable beside other attempts
 * that share a TaskRunner. The first attempt to succeed stores its connection with setResult, and
 * later attempts see hasResult and close their own socket. Each try is recorded in
 * RequestCacheManager and AddressSelector, and a failure is also saved through the
 * LocationReporter. A success stores the address in preferences under a key chosen by whether it
 * is IPv4.
 */
package cn.jiguang.connect;

import android.os.SystemClock;
import android.text.TextUtils;

import protect.strings.codec.StringDecoder;

import cn.jiguang.dispatch.CodedException;
import cn.jiguang.config5.SdkConfig;
import cn.jiguang.log3.Logger2;
import cn.jiguang.socket.AbstractConnection;
import cn.jiguang.socket.NioSocketConnection;
import cn.jiguang.cache2.RequestCacheManager;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.util2.StringUtils2;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class ConnectTask implements Callable {
    private final LocationReporter stats;
    private final TaskRunner callback;
    private final AddressPool addressPool;
    private final ConnectService service;

    public ConnectTask(LocationReporter reporter, TaskRunner cb, AddressPool pool, ConnectService srv) {
        this.callback = cb;
        this.stats = reporter;
        this.addressPool = pool;
        this.service = srv;
    }

    public AbstractConnection connect() {
        try {
            if (addressPool != null) {
                // The flags select the AddressPool mode, so each call uses up one pooled address.
                // Any exception, including UnknownHostException from connectTo, is logged and
                // gives null.
                int type = stats.queryFlags();
                return connectTo(addressPool.nextAddress(type));
            }
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
        return null;
    }

    public AbstractConnection connectTo(HostPort addr) throws UnknownHostException {
        if (callback.hasResult()) return null;
        if (service != null && !service.stopped) {
            // With no address the shared result stays unset, unlike the stopped case, so other
            // attempts can still supply one.
            if (addr == null) return null;
            // configured host and port override the picked address
            if (!TextUtils.isEmpty(SdkConfig.channelCode)) {
                addr.host = SdkConfig.channelCode;
                // This can block on DNS or throw. The passed HostPort is changed in place, so any
                // later use of the same object sees the overrides.
                addr.resolvedAddress = InetAddress.getByName(addr.host);
            }
            if (SdkConfig.deviceTag > 0) {
                addr.port = SdkConfig.deviceTag;
            }
            Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode("") + addr.resolvedAddress + StringDecoder.decode("") + addr.port);
            long startTime = SystemClock.uptimeMillis();
            AbstractConnection skt = new NioSocketConnection(8128, 20);
            String requestId = RequestCacheManager.getInstance().cacheTimedRequest(addr.host, addr.port, skt.tag);
            int errorCode = skt.connect(addr.host, addr.port);
            // Another attempt may have won during the blocking connect, so this socket is closed
            // and its timed request is not updated.
            if (callback.hasResult()) {
                GeneralUtils.closeQuietly(skt);
                return null;
            }
            // The check is repeated because stop may run during connect. service is non-null here,
            // since a null service takes the else branch.
            if (service.stopped) {
                CodedException ce = new CodedException(-991, null);
                callback.setResult(ce);
                GeneralUtils.closeQuietly(skt);
                return null;
            }
            RequestCacheManager.getInstance().updateTimedRequest(requestId, errorCode);
            if (errorCode == 0) {
                // The address counts as IPv4 either by its resolved type or when
                // StringUtils2.matchesFormat accepts the host text.
                boolean isIpv4 = addr.resolvedAddress instanceof Inet4Address
                        || StringUtils2.matchesFormat(addr.host);
                PreferenceStore.putAll(stats.context,
                        new ConfigItem[]{ConfigItem.stringSyncedByFlagAlt(isIpv4).setValue(addr.toString())});
                Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + addr.resolvedAddress
                        + StringDecoder.decode("") + addr.port);
                callback.setResult(skt);
                AddressSelector.record(stats.context, addr, 1, 0L);
                return skt;
            } else {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // The failure record stores server-adjusted time in seconds next to the elapsed
                // time in uptimeMillis milliseconds.
                long currentTime = ServerTimeSync.getAdjustedNowSeconds(stats.context);
                stats.saveRecord(2, addr.host, addr.port, currentTime, elapsed, errorCode);
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + errorCode + StringDecoder.decode("")
                        + addr.resolvedAddress + StringDecoder.decode("") + addr.port + StringDecoder.decode("") + elapsed);
                AddressSelector.record(stats.context, addr, -1, elapsed);
                GeneralUtils.closeQuietly(skt);
                return null;
            }
        } else {
            // Storing the -991 exception fills the shared result, so later attempts stop at their
            // hasResult check.
            CodedException ce = new CodedException(-991, null);
            callback.setResult(ce);
            return null;
        }
    }

    @Override
    public Object call() {
        return connect();
    }
}

/*
 * Runs a long-lived connection as a registered task. execute connects through SocketConnector,
 * makes sure the device is registered, authenticates, then reads packets until stopped and posts
 * each one to a low-priority ReportTask. Each network step is first logged with
 * RequestCacheManager and then updated with the status it returned. On failure the connection is
 * closed, HeartbeatManager is notified and an extended request is logged with a stage code: 1 for
 * connect or the end of the read loop, 2 for a negative authentication status, 3 for a failed
 * registration sync, 4 for spent retries.
 */
package cn.jiguang.connect;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import protect.strings.codec.StringDecoder;

import cn.jiguang.dispatch.CodedException;
import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.env.SdkContext;
import cn.jiguang.events.EventSender;
import cn.jiguang.log3.Logger2;
import cn.jiguang.socket.AbstractConnection;
import cn.jiguang.socket.NioSocketConnection;
import cn.jiguang.cache2.RequestCacheManager;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.GeneralUtils;

import java.nio.ByteBuffer;

public class ConnectService extends TaskCallback {

    static {
        // Runs once when the class is loaded, before any instance exists.
        EventSender.sendText(StringDecoder.decode(""));
    }

    private Context context;
    private AbstractConnection packet;

    public boolean stopped;

    public ConnectService(Context context) {
        this.context = context;
        // Starts out as an unconnected connection, so onFailure and stop can close it and read its
        // host, port and tag before init assigns the connected one.
        this.packet = new NioSocketConnection(8128, 20);
        this.name = StringDecoder.decode("");
    }

    private void dispatch(ByteBuffer buffer) {
        // array() returns the whole backing array, including any bytes past the buffer's limit.
        ReportTask task = new ReportTask(context, buffer.array());
        EventSender.postRunnableLow(task);
    }

    /**
     * Authenticates at most retryCount times. A status of 108 sends an event and tries once more,
     * any other positive status goes to reportError, 0 means success and a negative status fails
     * with code 2. Starting from 2, two replies of 108 reach the zero case, which clears the cache
     * and fails with code 4.
     */
    private boolean sendWithRetry(int retryCount) {
        if (stopped) return false;
        if (retryCount <= 0) {
            Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
            clearCache();
            onFailure(4);
            return false;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + retryCount);
        // Returns false without calling onFailure here, because checkNetwork has already called it
        // on failure.
        if (!checkNetwork()) return false;

        final RequestCacheManager cacheManager = RequestCacheManager.getInstance();
        String requestId = cacheManager.cacheRetryRequest(packet.host, packet.port, packet.tag);
        int statusCode = UdpTransport.authenticate(context, packet);
        cacheManager.updateRetryRequest(requestId, statusCode);
        if (statusCode >= 0) {
            if (statusCode > 0) {
                clearCache();
                if (statusCode == 108) {
                    EventSender.sendSimpleEvent(context);
                    return sendWithRetry(retryCount - 1);
                }
                reportError(statusCode);
                return false;
            }
            HeartbeatManager.getInstance().sendAction(context, StringDecoder.decode(""), null);
            return true;
        }
        onFailure(2);
        return false;
    }

    private boolean init(Context context) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        SdkContext.getInstance(context);
        SocketConnector connector = new SocketConnector(LocationReporter.getInstance(context));
        try {
            packet = connector.connect(this);
        } catch (Exception e) {
            // packet still holds the constructor's instance here, because the assignment never
            // completed, so onFailure reads that instance's host and port.
            onFailure(1);
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return false;
        }
        if (!sendWithRetry(2)) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        return true;
    }

    private void reportError(int errorCode) {
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + errorCode);
        Bundle bundle = new Bundle();
        bundle.putInt(StringDecoder.decode(""), errorCode);
        HeartbeatManager.getInstance().sendAction(context, StringDecoder.decode(""), bundle);
    }

    /**
     * Syncs with the server only when the device is not registered or the saved string is empty,
     * and otherwise returns true at once. A nonzero sync status is sent to HeartbeatManager in a
     * bundle before the cache is cleared and code 3 is reported.
     */
    private boolean checkNetwork() {
        if (!ServerTimeSync.isRegistered(context) || TextUtils.isEmpty(ReportHelper.getSavedString(context))) {
            RequestCacheManager cacheManager = RequestCacheManager.getInstance();
            String requestId = cacheManager.cacheBatchRequest(packet.host, packet.port, packet.tag);
            int statusCode = UdpTransport.syncWithServer(context, packet);
            cacheManager.updateBatchRequest(requestId, statusCode);
            if (statusCode != 0) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringDecoder.decode(""), statusCode);
                HeartbeatManager.getInstance().sendAction(context, StringDecoder.decode(""), bundle);
                clearCache();
                onFailure(3);
                return false;
            }
            HeartbeatManager.getInstance().sendAction(context, StringDecoder.decode(""), null);
        }
        return true;
    }

    private void clearCache() {
        UdpTransport.clearCache(context);
    }

    private void onFailure(int errorCode) {
        Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
        GeneralUtils.closeQuietly(packet);
        HeartbeatManager.getInstance().sendAction(context, StringDecoder.decode(""), null);
        RequestCacheManager cacheManager = RequestCacheManager.getInstance();
        cacheManager.cacheExtendedRequest(packet.host, packet.port, packet.tag, errorCode);
    }

    @Override
    public void execute() {
        Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + Thread.currentThread().getId());

        try {
            // A failed init returns without the closing onFailure below. The failing steps inside
            // init call onFailure themselves, except when stopped is set or authentication returns
            // a positive status other than 108.
            if (init(context)) {
                while (!stopped) {
                    Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
                    ByteBuffer data;
                    try {
                        // A CodedException ends the loop, and any other Throwable is logged by the
                        // outer catch. Both paths reach onFailure(1).
                        data = packet.receivePacket();
                    } catch (CodedException e) {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e + StringDecoder.decode(""));
                        break;
                    }
                    dispatch(data);
                    Logger2.debug2(StringDecoder.decode(""),
                            StringDecoder.decode("") + data.array().length + StringDecoder.decode("") + DeviceInfo.getPackageName2(context));
                }
            } else {
                Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } catch (Throwable t) {
            Logger2.error3(StringDecoder.decode(""), StringDecoder.decode(""), t);
        }
        if (stopped) Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
        onFailure(1);
    }

    public synchronized void start() {
        try {
            TaskExecutor.register(StringDecoder.decode(""), this);
        } catch (Throwable t) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
    }

    public synchronized void stop() {
        Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
        GeneralUtils.closeQuietly(packet);
        stopped = true;
        TaskExecutor.unregister(StringDecoder.decode(""));
    }

    public AbstractConnection getPacket() {
        return packet;
    }
}

/*
 * Binds to ReaderService with the DataStream action and keeps the resulting stream in static
 * fields shared with ServiceConnectionImpl and ConnectTimeoutTask. ensureConnected starts a bind
 * when no stream exists and, if asked, blocks on a latch that the connection callback releases.
 * The connecting flag stops overlapping bind attempts and is cleared by the callback or the
 * ten-second timeout task, while binding records that bindService refused.
 */
package app.remote.service.stream;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import anet.channel.util.ALog;

import codec.text.util.StringDecoder;
import app.network.config.NetworkConfig;
import app.net.quality.parcel.DataStream;
import app.net.quality.parcel.ReaderService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemoteServiceConnector {
    /** 负责对服务进行连接 */
    private static ServiceConnection serviceConnection = new ServiceConnectionImpl();
    /** 线程调度 */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 绑定服务是否失败 */
    public static volatile boolean binding;
    /** 正在连接 IPC 服务 */
    public static volatile boolean connecting;
    /** 等待连接 */
    public static volatile CountDownLatch connectedLatch;
    /** 流 */
    public static volatile DataStream stream;

    /**
     * Bind to the service
     */
    private static void bind(Context context) {
        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode("")
                    + context
                    + StringDecoder.decode("")  + binding
                    + StringDecoder.decode("")  + connecting
                    , null);
        }
        if (context == null) {
            return;
        }

        /** 绑定服务 */
        if (!binding) {
            // A bind already in flight is not started twice.
            if (!connecting) {

                connecting = true;
                Intent intent = new Intent(context, ReaderService.class);
                intent.setAction(DataStream.class.getName());
                intent.addCategory(StringDecoder.decode(""));
                // bindService returns false when the system refuses, so binding becomes true on
                // failure, and ensureConnected stops trying after that.
                binding = !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (binding) {
                    connecting = false;
                    ALog.e(StringDecoder.decode(""),
                            StringDecoder.decode(""),
                            null);
                }

                // 超时重置连接状态
                mainHandler.postDelayed(new ConnectTimeoutTask(), 10000);
            }
        }
    }
    /**
     * @确保已连接软件
     */
    public static void ensureConnected(Context context, boolean waitForConnect) {
        if (stream != null) {
            return;
        }

        if (!binding) {
            bind(context);
            if (!binding && waitForConnect) {
                try {
                    // Checking stream and creating the latch under the class lock, the same lock
                    // the connection callback uses, keeps a waiter from missing a count-down that
                    // happened just before.
                    synchronized (RemoteServiceConnector.class) {
                        if (stream != null) {
                            return;
                        }
                        // The latch is created once; after its single count-down later waits
                        // return at once.
                        if (connectedLatch == null) {
                            connectedLatch = new CountDownLatch(1);
                        }
                    }

                    ALog.i(StringDecoder.decode(""),
                            StringDecoder.decode(""),
                            null);
                    // The wait length in seconds comes from NetworkConfig.getMaxRetryCount(); when
                    // it elapses the caller continues, and stream may still be null.
                    if (connectedLatch.await(NetworkConfig.getMaxRetryCount(), TimeUnit.SECONDS)) {
                        ALog.i(StringDecoder.decode(""),
                                StringDecoder.decode(""),
                                null);
                    } else {
                        ALog.i(StringDecoder.decode(""),
                                StringDecoder.decode(""),
                                null);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the method returns without the stream.
                    ALog.e(StringDecoder.decode(""),
                            StringDecoder.decode(""),
                            null);
                }
            }
        }
    }
    /**
     * @返回IPC的连接流
     */
    public static DataStream getStream() {
        return stream;
    }
}

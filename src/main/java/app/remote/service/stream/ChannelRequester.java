/*
 * Implements Connection by forwarding each request to an IRemoteQualityService session delegate,
 * which is bound lazily and kept once set. submit, createCall and execute share one path. Each
 * stamps the request with time, trace id and process name, makes sure a delegate exists, and wraps
 * the request in NetworkRequest2. It then either calls the delegate or returns an error result.
 * Remote failures are reported to AppMonitor and become ERROR_REMOTE_CALL_FAIL results instead of
 * exceptions.
 */
package app.remote.service.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.appmonitor.AppMonitor;
import anet.channel.fulltrace.FullTraceManager;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;

import common.text.codec.StringDecoder;

import net.rentarex.BaseCallback;
import net.rentarex.Connection;
import net.rentarex.NetRequest;
import net.rentarex.NetResponse;
import net.rentarex.channel.SecondaryConfig;
import app.network.config.NetworkConfig;
import net.rentarex.init.InitConfig;
import app.net.quality.parcel.DataStream;
import app.net.quality.parcel.IRemoteQualityService;
import app.net.quality.parcel.IRequestHandle;
import app.net.quality.parcel.NetworkRequest2;
import app.net.quality.parcel.NetworkResponse;
import app.net.quality.parcel.NetworkResponse2;

import java.util.concurrent.Future;

public class ChannelRequester implements Connection {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SECONDARY = 1;
    public static String TAG = StringDecoder.decode("");
    private Context context;
    private volatile IRemoteQualityService sessionDelegate = null;
    private int mode = 0;


    /**
     * @param mode MODE_DEFAULT or MODE_SECONDARY
     */
    public ChannelRequester(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Installs a delegate if none exists yet; with routing on it first tries the remote one from
     * loadSession, and the final locked block falls back to InitConfig whatever the mode, so on
     * return sessionDelegate is non-null. The locks keep two threads from both creating a
     * fallback.
     */
    private void ensureSession(boolean waitProbeReady) {
        if (sessionDelegate != null) {
            return;
        }
        if (NetworkConfig.isRouteEnabled()) {
            boolean isTargetProcess = GlobalAppRuntimeInfo.isTargetProcess();
            // In the target process with preloading on, connecting is requested without waiting,
            // and if it is still in progress a local delegate chosen by mode is used at once
            // instead of the remote one.
            if (NetworkConfig.isPreloadEnabled() && isTargetProcess) {
                RemoteServiceConnector.ensureConnected(context, false);
                if (RemoteServiceConnector.connecting && sessionDelegate == null) {
                    sessionDelegate = (mode == MODE_SECONDARY) ? new SecondaryConfig(context) : new InitConfig(context);
                    ALog.i(TAG, StringDecoder.decode(""), null);
                    return;
                }
                loadSession(mode);
                if (sessionDelegate != null) {
                    return;
                }
            } else {
                RemoteServiceConnector.ensureConnected(context, waitProbeReady);
                loadSession(mode);
                if (sessionDelegate != null) {
                    return;
                }
            }
            // Loading failed but a bind is in flight in the target process: use a local delegate
            // by mode, rechecking under the lock so a delegate set meanwhile by loadSession is
            // kept.
            if (NetworkConfig.isStartupEnabled() && isTargetProcess && RemoteServiceConnector.binding) {
                synchronized (this) {
                    if (sessionDelegate == null) {
                        sessionDelegate = mode == MODE_SECONDARY ? new SecondaryConfig(context) : new InitConfig(context);
                        ALog.e(TAG, StringDecoder.decode(""), null);
                        return;
                    }
                }
            }
        }
        synchronized (this) {
            if (sessionDelegate == null) {
                if (ALog.isPrintLog(ALog.LEVEL_I)) {
                    ALog.i(TAG, StringDecoder.decode(""), null);
                }
                sessionDelegate = new InitConfig(context);
            }
        }
    }


    /**
     * Attaches the current time, a full-trace request id and the process name to the request.
     */
    private void addRequestHeaders(NetRequest request) {
        if (request == null) {
            return;
        }
        long now = System.currentTimeMillis();
        request.putParam(StringDecoder.decode(""), String
                .valueOf(now));
        // An existing header value wins, so a caller-supplied trace id is carried through; only an
        // empty or missing one gets a fresh id from FullTraceManager.
        String traceId = request.getHeader(StringDecoder.decode(""));
        if (TextUtils.isEmpty(traceId)) {
            traceId = FullTraceManager.getInstance().createRequest();
        }
        request.putParam(StringDecoder.decode(""), traceId);
        request.putParam(StringDecoder.decode(""), GlobalAppRuntimeInfo
                .getCurrentProcess());

    }

    /**
     * Logs the throwable, then commits an ExceptionStatistic with ERROR_REMOTE_CALL_FAIL whose
     * stack field holds only e.toString(), the class name and message.
     */
    private void reportException(Throwable e, String type) {
        ALog.e(TAG, null, type, e);
        ExceptionStatistic exceptionStatistic = new ExceptionStatistic(
                ErrorConstant.ERROR_REMOTE_CALL_FAIL, null,
                StringDecoder.decode(""));
        exceptionStatistic.exceptionStack = e.toString();
        AppMonitor.getInstance().commitStat(exceptionStatistic);
    }

    /**
     * Shares the lock on this with the fallback blocks in ensureSession; a null stream or a
     * failing get leaves the delegate null for ensureSession to fill.
     */
    private synchronized void loadSession(int mode) {
        if (sessionDelegate != null) {
            return;
        }
        if (ALog.isPrintLog(ALog.LEVEL_I)) {
            ALog
                    .i(TAG, StringDecoder.decode(
                            "") + mode, null);
        }
        DataStream dataStream = RemoteServiceConnector.getStream();
        if (dataStream != null) {
            try {
                sessionDelegate = dataStream.get(mode);
            } catch (Throwable e) {
                reportException(e, StringDecoder.decode(""));
            }
        }
    }

    /**
     * Asynchronous send: the result comes back as a ResultFuture and, if a callback or handler was
     * given, through a ReplyDispatcher handed to the delegate.
     */
    @Override
    public Future<NetResponse> submit(NetRequest request, Object context, Handler handler, BaseCallback callback) {
        ALog.i(TAG, StringDecoder.decode(""),
                request.getUrlString());
        addRequestHeaders(request);
        // Asks to wait for probe readiness only when called off the main thread, so a main-thread
        // caller never requests a waiting connect.
        ensureSession(Looper.myLooper() != Looper.getMainLooper());
        NetworkRequest2 param = new NetworkRequest2(request);
        // No dispatcher when neither callback nor handler is given; a handler alone still yields
        // one with no callback bits set.
        ReplyDispatcher replyDispatcher = (callback == null && handler == null) ? null :
                new ReplyDispatcher(callback, handler, context);


        // A request whose NetworkRequest2 has no httpUrl is reported through setConfig, which
        // delivers it to a StatsCallback and releases the dispatcher, and the future is completed
        // locally with ERROR_PARAM_ILLEGAL.
        if (param.httpUrl == null) {
            try {
                if (replyDispatcher != null) {
                    replyDispatcher.setConfig(new NetworkResponse(ErrorConstant.ERROR_PARAM_ILLEGAL));
                }
            } catch (RemoteException e) {
            }

            return new ResultFuture(new NetworkResponse2(ErrorConstant.ERROR_PARAM_ILLEGAL));
        }
        try {
            return new ResultFuture(sessionDelegate.subscribeQuality(param, replyDispatcher));
        } catch (Throwable e) {
            // Any failure of the remote call, including a RuntimeException, ends the callback
            // chain with ERROR_REMOTE_CALL_FAIL before being reported and returned as a finished
            // future.
            try {
                if (replyDispatcher != null) {
                    replyDispatcher.setConfig(new NetworkResponse(ErrorConstant.ERROR_REMOTE_CALL_FAIL));
                }
            } catch (RemoteException e1) {

            }
            reportException(e, StringDecoder.decode(""));
            return new ResultFuture(new NetworkResponse2(ErrorConstant.ERROR_REMOTE_CALL_FAIL));
        }

    }

    /**
     * Always allows waiting for the connection; on error it returns a ResponseHolder pre-filled
     * with the code, whose getters return without waiting.
     */
    @Override
    public IRequestHandle createCall(NetRequest request, Object context) {
        ALog.i(TAG, StringDecoder.decode(""),
                request.getUrlString());
        addRequestHeaders(request);
        ensureSession(true);
        NetworkRequest2 param = new NetworkRequest2(request);
        if (param.httpUrl == null) {
            return new ResponseHolder(ErrorConstant.ERROR_PARAM_ILLEGAL);
        }
        try {
            return sessionDelegate.openChannel(param);
        } catch (Throwable e) {
            reportException(e, StringDecoder.decode(""));
            return new ResponseHolder(ErrorConstant.ERROR_REMOTE_CALL_FAIL);
        }
    }

    @Override
    public NetResponse execute(NetRequest request, Object context) {
        ALog.i(TAG, StringDecoder.decode(""),
                request.getUrlString());
        addRequestHeaders(request);
        ensureSession(true);
        NetworkRequest2 param = new NetworkRequest2(request);
        if (param.httpUrl == null) {
            return new NetworkResponse2(ErrorConstant.ERROR_PARAM_ILLEGAL);
        }
        try {
            return sessionDelegate.fetchResponse(param);
        } catch (Throwable e) {
            reportException(e, StringDecoder.decode(""));
            return new NetworkResponse2(ErrorConstant.ERROR_REMOTE_CALL_FAIL);
        }
    }
}

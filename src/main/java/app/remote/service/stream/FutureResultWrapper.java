/*
 * Exposes a Future of a network response through the binder FutureResultStub. With no future, the
 * wrapper counts as done and cancelled, and awaitResult returns the preset result or a response
 * with code -201.
 */
package app.remote.service.stream;

import android.os.RemoteException;

import anet.channel.util.ALog;

import codec.text.util.StringDecoder;
import net.rentarex.NetResponse;
import app.net.quality.parcel.NetworkResponse2;
import app.net.quality.parcel.RemoteQualityChannel;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * @RemoteFuture
 */
public class FutureResultWrapper extends RemoteQualityChannel.FutureResultStub {
    /** TAG */
    private static final String TAG = StringDecoder.decode("");
    /** @等待处理*/
    public Future<NetResponse> pending;
    /**
     * @outcome
     */
    public NetworkResponse2 result;

    /**
     * @远程未来
     */
    public FutureResultWrapper(Future<NetResponse> pending) {
        this.pending = pending;
    }

    public boolean cancel(boolean mayInterruptIfRunning) throws RemoteException {
        // Nothing to cancel, so cancellation is reported as successful.
        if (pending == null) {
            return true;
        }
        return pending.cancel(mayInterruptIfRunning);
    }
    /**
     * @得到结果
     */
    @Override
    public NetworkResponse2 awaitResult(long millis) throws RemoteException {
        if (pending == null) {
            // The preset result is used only while no future is set.
            if (result != null) {
                return result;
            }
            return new NetworkResponse2(-201);
        }

        try {
            // The future's value is cast to NetworkResponse2; a timeout, interruption, failure or
            // failed cast all land in the catch below.
            return (NetworkResponse2) pending.get(millis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Only an exception whose message matches a fixed string is logged, but every
            // exception yields the -201 response.
            if (StringDecoder.decode("").equalsIgnoreCase(e.getMessage())) {
                ALog.e(TAG,
                        StringDecoder.decode(""),
                        null, e, new Object[0]);
            }
            return new NetworkResponse2(-201);
        }
    }
    @Override
    public boolean isCancelled() throws RemoteException {
        if (pending == null) {
            return true;
        }
        return pending.isCancelled();
    }
    // @判断是否结束
    @Override
    public boolean isDone() throws RemoteException {
        if (pending == null) {
            return true;
        }
        return pending.isDone();
    }
}

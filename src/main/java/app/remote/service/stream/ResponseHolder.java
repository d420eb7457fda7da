/*
 * Request handle that is also the callback receiving headers, a result stream and final stats.
 * Getters for code, message and headers block on headersLatch; getListener blocks on dataLatch.
 * onStats ends the request and opens both latches. The error-code constructor opens them at once,
 * so its getters return immediately.
 */
package app.remote.service.stream;

import android.os.Build;
import android.os.RemoteException;

import anet.channel.util.ErrorConstant;

import common.text.codec.StringDecoder;

import net.rentarex.Callbacks;
import net.rentarex.Stats;
import app.ipc.RequestSession;
import app.net.quality.parcel.IRequestHandle;
import app.net.quality.parcel.RemoteQualityChannel;
import app.net.quality.parcel.ResponseStream;
import app.stats.RequestStats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * a call result by async request
 */
public class ResponseHolder extends IRequestHandle.RequestHandleStub implements Callbacks.StatsCallback,
        Callbacks.ResultCallback, Callbacks.HeaderCallback {

    private CountDownLatch headersLatch;
    private CountDownLatch dataLatch;

    private int resultCode;
    private String resultMessage;
    private Map<String, List<String>> headers;
    private ByteQueueStream remoteSession;
    private RequestStats connectionInfo;
    private RequestSession options;

    /**
     * proxy call in RemoteService
     */
    private RemoteQualityChannel future;

    /**
     * No options are set here, so a wait would use the 1000 ms floor, but both latches are already
     * open.
     */
    public ResponseHolder(int code) {
        this.headersLatch = new CountDownLatch(1);
        this.dataLatch = new CountDownLatch(1);
        this.resultCode = code;
        this.resultMessage = ErrorConstant.getErrMsg(code);
        this.headersLatch.countDown();
        this.dataLatch.countDown();
    }

    public ResponseHolder(RequestSession options) {
        this.headersLatch = new CountDownLatch(1);
        this.dataLatch = new CountDownLatch(1);
        this.options = options;
    }

    /**
     * RemoteException(String) exists only from API 15, so older systems get an exception without
     * the message.
     */
    private RemoteException createException(String msg) {
        if (Build.VERSION.SDK_INT >= 15) {
            return new RemoteException(msg);
        } else {
            return new RemoteException();
        }
    }

    /**
     * Waits the request timeout plus 1000 ms, e.g. 16000 ms for a 15000 ms timeout, or 1000 ms
     * without options; on expiry it cancels the remote call and throws, and an interrupt is also
     * turned into a RemoteException.
     */
    private void awaitLatch(CountDownLatch latch) throws RemoteException {
        try {
            // wait one second longer than the request timeout
            if (!latch.await((options != null ? options.getTimeout() : 0) + 1000, TimeUnit.MILLISECONDS)) {
                if (future != null) {
                    future.cancel(true);
                }
                throw createException(StringDecoder.decode(""));
            }
        } catch (InterruptedException e) {
            throw createException(StringDecoder.decode(""));
        }
    }

    /**
     * cancel request
     */
    @Override
    public void cancel() throws RemoteException {
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * get http status code
     *
     * @return http status code
     */
    @Override
    public int getCode() throws RemoteException {
        awaitLatch(headersLatch);
        return this.resultCode;
    }

    /**
     * get http response message
     */
    @Override
    public String getName() throws RemoteException {
        awaitLatch(headersLatch);
        return this.resultMessage;
    }

    /**
     * get http headers
     *
     * @return http headers
     */
    @Override
    public Map<String, List<String>> getHeaders() throws RemoteException {
        awaitLatch(headersLatch);
        return this.headers;
    }

    /**
     * get http response stream
     */
    @Override
    public ResponseStream getListener() throws RemoteException {
        awaitLatch(dataLatch);
        return remoteSession;
    }

    @Override
    public RequestStats getSource() {
        return this.connectionInfo;
    }

    /**
     * Releases code, message and headers readers; a stream reader keeps waiting for onResult or
     * onStats.
     */
    @Override
    public boolean onHeaders(int rc, Map<String, List<String>> rsph, Object context) {
        this.resultCode = rc;
        this.resultMessage = ErrorConstant.getErrMsg(rc);
        this.headers = rsph;
        this.headersLatch.countDown();
        return false;
    }

    /**
     * Code and a detail message override any header values, the stream is told no more data
     * follows, and both latches open so no reader stays blocked even if headers or data never
     * came.
     */
    @Override
    public void onStats(Stats.ConnectInfo connectInfo, Object context) {
        this.resultCode = connectInfo.getCode();
        this.resultMessage = connectInfo.getDetail() != null ? connectInfo.getDetail() : ErrorConstant.getErrMsg(resultCode);
        this.connectionInfo = connectInfo.getScope();
        if (remoteSession != null) {
            remoteSession.markEnd();
        }
        dataLatch.countDown();
        headersLatch.countDown();

    }

    @Override
    public void onResult(ResponseStream entity, Object context) {
        // The entity must be a ByteQueueStream.
        this.remoteSession = (ByteQueueStream) entity;
        dataLatch.countDown();
    }

    /**
     * Without a future, cancel and timeouts act only locally.
     */
    public void setFuture(RemoteQualityChannel future) {
        this.future = future;
    }

}

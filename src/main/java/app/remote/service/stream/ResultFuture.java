package app.remote.service.stream;

import android.os.RemoteException;

import anet.channel.util.ALog;

import common.text.codec.StringDecoder;

import net.rentarex.NetResponse;
import app.net.quality.parcel.RemoteQualityChannel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultFuture implements Future<NetResponse> {
    /**
     * proxy future in RemoteService
     */
    private RemoteQualityChannel remoteResult;
    private NetResponse localResult;

    public ResultFuture(NetResponse localResult) {
        this.localResult = localResult;
    }

    public ResultFuture(RemoteQualityChannel remoteResult) {
        this.remoteResult = remoteResult;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (remoteResult == null) {
            return false;
        }
        try {
            return remoteResult.cancel(mayInterruptIfRunning);
        } catch (RemoteException e) {
            ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
            return false;
        }
    }

    /**
     * 获取结果
     *
     * @param timeoutMilliseconds 超时时间
     * @return NetResponse
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public NetResponse awaitResult(long timeoutMilliseconds) throws InterruptedException, ExecutionException, TimeoutException {
        if (localResult != null) {
            return localResult;
        } else if (remoteResult != null) {
            try {
                return remoteResult.awaitResult(timeoutMilliseconds);
            } catch (RemoteException e) {
                ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
                return null;
            }
        }
        return null;
    }

    /**
     * 获取结果
     *
     * @return NetResponse
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public NetResponse getResult() throws InterruptedException, ExecutionException {
        if (localResult != null) {
            return localResult;
        } else if (remoteResult != null) {
            try {
                return remoteResult.awaitResult(20000);
            } catch (RemoteException e) {
                ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Waits if necessary for the computation to complete, and then retrieves its result.
     *
     * @return the computed result
     * @throws InterruptedException if the current thread was interrupted while waiting
     * @throws ExecutionException   if the computation threw an exception
     * @see Future#get()
     * @see Future#get(long, TimeUnit)
     */
    @Override
    public NetResponse get() throws InterruptedException, ExecutionException {
        return getResult();
    }

    /**
     * Waits if necessary for at most the given time for the computation to complete, and then retrieves its result,
     * if available.
     *
     * @param timeout the maximum time to wait
     * @param unit    the time unit of the timeout argument
     * @return the computed result
     * @throws TimeoutException     if the wait timed out
     * @throws InterruptedException if the current thread was interrupted while waiting
     * @throws ExecutionException   if the computation threw an exception
     * @see Future#get(long, TimeUnit)
     * @see Future#get()
     */
    @Override
    public NetResponse get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return awaitResult(unit.toMillis(timeout));
    }

    @Override
    public boolean isCancelled() {
        if (remoteResult == null) {
            return false;
        }
        try {
            return remoteResult.isCancelled();
        } catch (RemoteException e) {
            ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
            return false;
        }
    }

    @Override
    public boolean isDone() {
        if (remoteResult == null) {
            return true;
        }
        try {
            return remoteResult.isDone();
        } catch (RemoteException e) {
            ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
            return true;
        }
    }


}

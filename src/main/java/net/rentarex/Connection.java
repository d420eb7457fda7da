package net.rentarex;

import android.os.Handler;

import app.net.quality.parcel.IRequestHandle;

import java.util.concurrent.Future;

public interface Connection {

    /**
     * Send synchronous request
     *
     * @param request
     * @param userData
     * @return
     */
    NetResponse execute(NetRequest request, Object userData);

    /**
     * Submit asynchronous request
     *
     * @param request
     * @param executor
     * @param callback
     * @return
     */
    Future<NetResponse> submit(NetRequest request, Object userData, Handler executor, BaseCallback callback);

    /**
     * create call
     *
     * @param request
     * @param userData
     * @return
     */
    IRequestHandle createCall(NetRequest request, Object userData);

}

/*
 * Binder stub that receives a request's events from the remote side and forwards them to the
 * client's BaseCallback. The constructor records in a bit mask which callback interfaces the
 * callback implements. Each incoming event is forwarded only if its bit is set, either inline or
 * via a DispatchTask on the given Handler. setConfig is the last event: it delivers stats and then
 * drops the callback, user data and handler.
 */
package app.remote.service.stream;

import android.os.Handler;
import android.os.RemoteException;

import anet.channel.util.ALog;

import common.text.codec.StringDecoder;

import net.rentarex.BaseCallback;
import net.rentarex.Callbacks;
import app.net.quality.parcel.FrameData;
import app.net.quality.parcel.IRemoteService;
import app.net.quality.parcel.NetworkResponse;
import app.net.quality.parcel.ResponseHeaders;
import app.net.quality.parcel.ResponseStream;

public class ReplyDispatcher extends IRemoteService.RemoteServiceStub {

    private static final String logTag = StringDecoder.decode("");

    /**
     * callback type
     */
    static final byte TYPE_STATS = 1;

    /**
     * Powers of two so each callback interface owns one bit of callbackFlags.
     */
    static final byte TYPE_FINISH = 2;

    static final byte TYPE_HEADER = 4;

    static final byte TYPE_DATA = 8;

    /**
     * the callback type info
     */
    private byte callbackFlags = 0;

    /**
     * the callback
     */
    private BaseCallback callback;

    /**
     * the handler
     */
    private Handler handler;

    /**
     * userinfo
     */
    private Object userData;


    /**
     * Example: a callback implementing HeaderCallback and ResultCallback gets 4|8 = 12, so only
     * submit and registerListener forward anything; a null callback leaves 0 and every event is
     * dropped, though setConfig still clears.
     */
    public ReplyDispatcher(BaseCallback callback, Handler handler, Object userinfo) {
        this.callback = callback;

        if (callback != null) {
            // 判断callback的类型
            if (Callbacks.StatsCallback.class.isAssignableFrom(callback.getClass())) {
                callbackFlags |= TYPE_STATS;
            }
            if (Callbacks.ErrorCallback.class.isAssignableFrom(callback.getClass())) {
                callbackFlags |= TYPE_FINISH;
            }
            if (Callbacks.HeaderCallback.class.isAssignableFrom(callback.getClass())) {
                callbackFlags |= TYPE_HEADER;
            }
            if (Callbacks.ResultCallback.class.isAssignableFrom(callback.getClass())) {
                callbackFlags |= TYPE_DATA;
            }
        }
        this.handler = handler;
        this.userData = userinfo;
    }


    @Override
    public boolean submit(int status, ResponseHeaders headerParcel) throws RemoteException {
        if ((callbackFlags & TYPE_HEADER) != 0) {
            postOrInvoke(TYPE_HEADER, headerParcel);
        }
        return false;
    }

    /**
     * FrameData travels as the TYPE_FINISH event, which invokeCallback hands to
     * ErrorCallback.onError.
     */
    @Override
    public void start(FrameData statisticsParcel) throws RemoteException {
        if ((callbackFlags & TYPE_FINISH) != 0) {
            postOrInvoke(TYPE_FINISH, statisticsParcel);
        }
    }

    /**
     * Exposes the mask computed in the constructor, e.g. 12 for a header plus result callback.
     */
    @Override
    public byte getState() throws RemoteException {
        return this.callbackFlags;
    }


    /**
     * Without a handler the callback runs on the calling thread; with one it is queued as a
     * DispatchTask and runs on the handler's thread in posting order.
     */
    private void postOrInvoke(byte type, Object data) {
        if (handler == null) {
            invokeCallback(type, data);
        } else {
            handler.post(new DispatchTask(this, type, data));
        }
    }


    @Override
    public void registerListener(ResponseStream dataStream) throws RemoteException {
        if ((callbackFlags & TYPE_DATA) != 0) {
            postOrInvoke(TYPE_DATA, dataStream);
        }
    }

    /**
     * process the callback.
     *
     * @param type the callback type
     * @param data the callback data
     */
    private void invokeCallback(byte type, Object data) {
        // The flag checks before postOrInvoke make the callback cast match the type. Any
        // exception, from the user callback or from a callback already cleared to null, is logged
        // and swallowed, so it never reaches postOrInvoke's caller.
        try {

            if (type == TYPE_HEADER) {
                ResponseHeaders headerParcel = (ResponseHeaders) data;
                ((Callbacks.HeaderCallback) callback)
                        .onHeaders(headerParcel.getStatusCode(), headerParcel.getHeaders(), userData);
                if (ALog.isPrintLog(1)) {
                    ALog.d(logTag, StringDecoder.decode("") + headerParcel, null);
                }
            } else if (type == TYPE_FINISH) {
                FrameData statisticsParcel = (FrameData) data;
                // userData is attached to the parcel as well as passed as an argument; a null
                // parcel is still delivered.
                if (statisticsParcel != null) {
                    statisticsParcel.setUserData(userData);
                }
                ((Callbacks.ErrorCallback) callback).onError(statisticsParcel, userData);
                if (ALog.isPrintLog(1)) {
                    ALog.d(logTag, StringDecoder.decode("") + statisticsParcel, null);
                }
            } else if (type == TYPE_STATS) {
                NetworkResponse statisticsParcel = (NetworkResponse) data;
                if (statisticsParcel != null) {
                    statisticsParcel.setUserData(userData);
                }
                ((Callbacks.StatsCallback) callback).onStats(statisticsParcel, userData);
                if (ALog.isPrintLog(1)) {
                    ALog.d(logTag, StringDecoder.decode("") + statisticsParcel, null);
                }
            } else if (type == TYPE_DATA) {
                ResponseStream dataStream = (ResponseStream) data;
                ((Callbacks.ResultCallback) callback).onResult(dataStream, userData);
                if (ALog.isPrintLog(1)) {
                    ALog.d(logTag, StringDecoder.decode(""), null);
                }
            }
        } catch (Exception e) {
            ALog.e(logTag, StringDecoder.decode(""), null);
        }
    }

    /**
     * Stats go out only to a StatsCallback, but the release below happens in every case, so later
     * events find a null callback and, without a handler, run inline.
     */
    @Override
    public void setConfig(NetworkResponse statisticsParcel) throws RemoteException {
        if ((callbackFlags & TYPE_STATS) != 0) {
            postOrInvoke(TYPE_STATS, statisticsParcel);
        }

        if (handler == null) {
            clear();
        } else {
            // the tasks already posted to the handler run first
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clear();
                }
            });
        }
    }

    private void clear() {
        callback = null;
        userData = null;
        handler = null;
    }

    /**
     * dispatch the callback.
     */
    public static void deliver(ReplyDispatcher dispatcher, byte type, Object data) {
        // Entry point for DispatchTask, which cannot reach the private invokeCallback.
        dispatcher.invokeCallback(type, data);
    }


    public BaseCallback getCallback() {
        return this.callback;
    }
}

/*
 * Receives transport callbacks for one request and forwards the response code, data chunks and
 * finish result to a remote IRemoteService, wrapping each one in a task. Tasks run at once on the
 * callback thread when the session allows redirects; otherwise they go to ExecutorPool keyed by
 * seq, so callbacks for the same request keep their order on one thread. onFinish clears the
 * remote reference, so later callbacks are dropped.
 */
package app.ipc;

import android.os.RemoteException;

import anet.channel.bytes.ByteArray;
import anet.channel.util.ALog;

import common.strings.codec.StringDecoder;

import app.net.quality.parcel.IRemoteService;
import app.net.quality.parcel.NetworkResponse;
import app.remote.service.stream.ByteQueueStream;
import app.transport.StreamListener;

import java.util.List;
import java.util.Map;

public class ResponseHandler implements StreamListener {
    private String seq;
    private RequestSession session;
    private IRemoteService requestConfig = null;
    private ByteQueueStream response = null;
    private boolean flagged=false;

    public ResponseHandler(IRemoteService iRequestConfig, RequestSession session) {
        this.requestConfig = iRequestConfig;
        this.session = session;
        if (iRequestConfig != null) {
            try {
                // A nonzero result of masking the remote state with 8 sets flagged; a
                // RemoteException while reading the state leaves flagged false.
                if ((iRequestConfig.getState() & 8) != 0) {
                    flagged=true;
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**得到当前seq*/
    public static String getSeq(ResponseHandler handler){
        return handler.seq;
    }

    private void dispatch(Runnable task) {
        if (session.isRedirectAllowed()) {
            task.run();
        } else {
            String seq = this.seq;
            // Without a seq, the handler's own hash code is the key; it stays the same for this
            // object, so ordering holds in both cases.
            int key =seq!=null?seq.hashCode():hashCode();
            ExecutorPool.submit2(key,task);
        }
    }

    public static ByteQueueStream setResponse(ResponseHandler handler, ByteQueueStream response1) {
        handler.response=response1;
        return response1;
    }

    public static boolean isFlagged(ResponseHandler handler){
        return handler.flagged;
    }

    public static RequestSession getSession(ResponseHandler handler){
        return handler.session;
    }

    public static ByteQueueStream getResponse(ResponseHandler handler){
        return handler.response;
    }
    @Override
    public void onData(int statusCode, int offset, ByteArray dataChunk) {
        // The reference is copied to a local so the check and the use see the same value even if
        // onFinish clears the field between them.
        IRemoteService tmp=this.requestConfig;
        if(tmp!=null) {
            dispatch(new DataReceiveTask(this,statusCode, dataChunk, offset,tmp));
        }
    }

    public void setSeq(String seq){
        this.seq=seq;
    }

    /**
     * 传送响应数据给客户端
     * **/
    @Override
    public void onFinish(NetworkResponse statusCode) {
        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode(""), seq);
        }
        IRemoteService tmp=this.requestConfig;
        if(tmp!=null){
            RequestFinishTask task=new RequestFinishTask(this,statusCode,tmp);
            if(statusCode.statistic!=null) {
                // Records when the finish result is handed to dispatch.
                statusCode.statistic.rspCbDispatch = System.currentTimeMillis();
            }
            dispatch(task);
        }
        // Cleared after dispatch, so any later onData or onResponseCode call finds null and does
        // nothing.
        this.requestConfig=null;
    }


    @Override
    public void onResponseCode(int code, Map<String, List<String>> responseHeaders) {
        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode(""), seq);
        }
        IRemoteService tmp=this.requestConfig;
        if(tmp!=null){
            dispatch(new ResponseHeadersNotifier(this,tmp,code, responseHeaders));
        }
    }
}

/*
 * Passes a RequestTask's transport callbacks to the session's StreamListener through RequestTask's
 * static accessors. Each callback checks the session's finished flag first, so nothing reaches the
 * listener once a result has been delivered. A null listener is allowed; the callbacks then only
 * update state.
 */
package app.net.request.callback;

import anet.channel.RequestCb;
import anet.channel.bytes.ByteArray;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;
import anet.channel.util.HttpHelper;
import net.garvevia.CookieHelper;
import app.net.quality.parcel.NetworkResponse;
import util.strings.codec.StringDecoder;

import java.util.List;
import java.util.Map;

/**
 * 网络请求回调
 */
public class ErrorLogger implements RequestCb {

    public final RequestTask task;

    public ErrorLogger(RequestTask task) {
        this.task = task;
    }


    @Override
    public void onDataReceive(ByteArray data, boolean isFinished) {
        if (RequestTask.getHolder(task).finished.get()) {
            return;
        }
        // The counter is bumped before forwarding, so each onData call passes the updated value.
        RequestTask.incrementRedirectCount(task);
        if (RequestTask.getHolder(task).listener != null) {
            RequestTask.getHolder(task).listener.onData(RequestTask.getRedirectCount(task), RequestTask.getAttemptCount(task), data);
        }
    }

    @Override
    public void onFinish(int statusCode, String errorDesc, RequestStatistic rs) {
        // getAndSet makes the first onFinish win; later finishes return here, and from then on the
        // data and response-code callbacks are ignored too.
        if (RequestTask.getHolder(task).finished.getAndSet(true)) {
            return;
        }

        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode(""), RequestTask.getHolder(task).url,
                    StringDecoder.decode(""), statusCode, StringDecoder.decode(""), errorDesc);
        }
        // The session future is cancelled and isDone is set before the listener is told, so the
        // statistics are complete when onFinish runs.
        RequestTask.getHolder(task).cancelFuture();
        rs.isDone.set(true);

        if (RequestTask.getHolder(task).listener != null) {
            NetworkResponse response = new NetworkResponse(statusCode, errorDesc, RequestTask.getRequest(task));
            RequestTask.getHolder(task).listener.onFinish(response);
        }
    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> headers) {
        if (RequestTask.getHolder(task).finished.get()) {
            return;
        }
        RequestTask.getHolder(task).cancelFuture();
        //将返回的cookie保存到本地
        CookieHelper.setCookiesFromHeaders(RequestTask.getHolder(task).request.getUrlString(), headers);
        // The content length parsed from the response headers is stored with setAttemptCount, and
        // onDataReceive later passes it to onData.
        RequestTask.setAttemptCount(task, HttpHelper.parseContentLength(headers));
        if (RequestTask.getHolder(task).listener != null) {
            RequestTask.getHolder(task).listener.onResponseCode(code, headers);
        }
    }


}

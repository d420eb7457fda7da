/*
 * Runs each HTTP request asynchronously. request() queues HttpConnector.connect on the shared
 * network pool at NORMAL priority and returns at once, and the outcome reaches the caller only
 * through the RequestCb, on a pool thread.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.RequestCb;
import anet.channel.Session;
import anet.channel.entity.ConnInfo;
import anet.channel.request.Cancelable;
import anet.channel.request.FutureCancelable;
import anet.channel.request.Request;
import anet.channel.thread.ThreadPoolExecutorFactory;

/**
 * An HTTP session: each request runs on the network pool through {@link HttpConnector}.
 */
public class HttpSession extends Session {

    public HttpSession(Context context, ConnInfo connInfo) {
        super(context, connInfo);
    }

    @Override
    public Cancelable request(final Request request, final RequestCb callback) {
        // Wraps the pool's future with the request's seq, so the caller gets a Cancelable rather
        // than the raw future.
        return new FutureCancelable(ThreadPoolExecutorFactory.submitPriorityTask(new Runnable() {
            @Override
            public void run() {
                HttpConnector.connect(request, callback);
            }
        }, ThreadPoolExecutorFactory.Priority.NORMAL), request.getSeq());
    }
}

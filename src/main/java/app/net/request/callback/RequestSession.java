/*
 * Per-request state shared by the callback classes: the request, its seq as url, the listener, the
 * current cancelable task, a future, and a finished flag. Callbacks claim the flag with
 * compareAndSet or getAndSet, so only one result is delivered. cancelTask and cancelFuture cancel
 * first and then clear the field, so repeated calls do nothing.
 */
package app.net.request.callback;

import app.transport.StreamListener;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 请求的上下文
 */
public class RequestSession {

    public final app.ipc.RequestSession request;

    public volatile AtomicBoolean finished = new AtomicBoolean();

    public volatile CancelableTask task = null;

    public volatile Future future = null;

    public final String url;
    public StreamListener listener;

    public RequestSession(app.ipc.RequestSession requestSession, StreamListener listener) {
        this.request = requestSession;
        url = requestSession.seq;
        this.listener = listener;
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void cancelFuture() {
        // Reading the field once into a local means a concurrent clear cannot leave null between
        // the check and the cancel.
        Future future = this.future;
        if (future != null) {
            future.cancel(true);
            this.future = null;
        }
    }
}

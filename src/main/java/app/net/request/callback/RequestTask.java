/*
 * Wraps one RequestSession's request as a cancellable task whose run sends it through
 * HttpConnector, with an ErrorLogger built on this task as the callback. Before sending, and only
 * for host-fallback requests, run merges any cookie stored for the session URL into the request
 * headers and rebuilds the request. The static accessors let other code read the holder and
 * request and read or change the attempt and redirect counters. A cancel that comes before run
 * makes run return without connecting; a cancel after that is passed on to whatever Cancelable has
 * been assigned.
 */
package app.net.request.callback;

import android.text.TextUtils;

import anet.channel.request.Cancelable;
import anet.channel.request.Request;
import anet.channel.session.HttpConnector;
import anet.channel.util.StringUtils;

import net.garvevia.CookieHelper;
import util.text.codec.StringDecoder;

public class RequestTask implements CancelableTask {
    private RequestSession holder;
    private Request request;

    /**
     * Volatile because cancel and run may be called on different threads.
     */
    private volatile boolean cancelled = false;
    /**
     * Public so the connection's Cancelable can be stored here; it stays null until something
     * assigns it, and cancel skips it while null.
     */
    public volatile Cancelable cancelable = null;

    private int attemptCount = 0;

    private int redirectCount = 0;

    public RequestTask(RequestSession requestSession) {
        this.holder = requestSession;
        this.request = requestSession.request.getRequest();
    }

    public static RequestSession getHolder(RequestTask task) {
        return task.holder;
    }

    public static int getRedirectCount(RequestTask task) {
        return task.redirectCount;
    }

    /**
     * Returns the value before the increment, so a count of 0 returns 0 and leaves the field at 1.
     */
    public static int incrementRedirectCount(RequestTask task) {
        return task.redirectCount++;
    }

    public static int getAttemptCount(RequestTask task) {
        return task.attemptCount;
    }

    public static Request getRequest(RequestTask task) {
        return task.request;
    }

    public static int setAttemptCount(RequestTask task, int count) {
        return task.attemptCount = count;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        if (this.cancelable != null) {
            this.cancelable.cancel();
        }

    }

    @Override
    public void run() {
        if (this.cancelled) return;
        // attach stored cookies to the outgoing request
        if (this.holder.request.isHostFallback()) {
            String cookie = CookieHelper.getCookie(this.holder.request.getUrlString());
            if (!TextUtils.isEmpty(cookie)) {
                Request.Builder builder = this.request.newBuilder();
                String existingCookie = this.request.getHeaders().get(StringDecoder.decode(""));
                if (!TextUtils.isEmpty(existingCookie)) {
                    // Joins the existing header value and the new cookie so that both are kept.
                    cookie = StringUtils.concatString(existingCookie, StringDecoder.decode(""), cookie);
                }

                builder.addHeader(StringDecoder.decode(""), cookie);
                // The builder makes a new Request, so the field is replaced and connect sends the
                // version with the merged header.
                this.request = builder.build();
            }
        }

        this.request.statistic.degraded = 2;
        // Time spent between the request's start and this send, in milliseconds.
        this.request.statistic.sendBeforeTime = System.currentTimeMillis() - this.request.statistic.reqStart;
        HttpConnector.connect(this.request, new ErrorLogger(this));
    }
}

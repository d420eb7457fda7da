/*
 * Receives the result of an asynchronous session lookup for a RequestTask2 and then starts the
 * request. Both outcomes record connWaitTime as the time elapsed since startTime. On success the
 * request starts on the given session and spdyRequestSend is set. On failure
 * RequestTask2.obtainSession is called with no session, using the stored URL and autoRetry flag,
 * and the request starts on whatever it returns. Unlike ConnectTask, a failure leaves
 * spdyRequestSend unchanged.
 */
package app.net.request.callback;

import anet.channel.Session;
import anet.channel.SessionCenter;
import anet.channel.SessionGetCallback;
import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;
import anet.channel.util.HttpUrl;

import common.util.strings.StringDecoder;

public class SessionConnectCallback implements SessionGetCallback {

    public final RequestTask2 owner;
    public final RequestStatistic statistic;
    public final long startTime;
    public final Request request;
    public final SessionCenter sessionCenter;
    public final HttpUrl url;
    public final boolean autoRetry;
    public SessionConnectCallback(RequestTask2 owner, RequestStatistic statistic, long startTime, Request request, SessionCenter sessionCenter, HttpUrl url, boolean autoRetry) {
        this.owner = owner;
        this.statistic = statistic;
        this.startTime = startTime;
        this.request = request;
        this.sessionCenter = sessionCenter;
        this.url = url;
        this.autoRetry = autoRetry;
    }

    @Override
    public void onSessionGetFail() {
        ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), owner.context.url, StringDecoder.decode(""), statistic.url);
        statistic.connWaitTime = System.currentTimeMillis() - startTime;
        Session sessionToUse = RequestTask2.obtainSession(owner, null, sessionCenter, url, autoRetry);
        RequestTask2.startRequest(owner, sessionToUse, request);
    }

    @Override
    public void onSessionGetSuccess(Session session) {
        ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), owner.context.url, StringDecoder.decode(""), session);
        statistic.connWaitTime = System.currentTimeMillis() - startTime;
        statistic.spdyRequestSend = true;
        RequestTask2.startRequest(owner, session, request);
    }

}

/*
 * Finds a session for a request and starts the request on it. run() waits up to 3000 ms for a
 * session of type SessionType.a from the SessionCenter. It then records the wait and whether a
 * session was found. Next, RequestTask2.obtainSession picks the session to use from that result,
 * the fallback URL and the reuse flag. RequestTask2.startRequest then sends the owner's current
 * request on it.
 */
package app.net.request.callback;

import anet.channel.Session;
import anet.channel.SessionCenter;
import anet.channel.entity.SessionType;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.HttpUrl;

public class ConnectTask implements Runnable {

    public final RequestTask2 owner;
    public final SessionCenter sessionCenter;
    public final HttpUrl url;
    public final RequestStatistic statistic;
    public final HttpUrl fallbackUrl;
    public final boolean reuseSession;
    public ConnectTask(RequestTask2 owner, SessionCenter sessionCenter, HttpUrl url, RequestStatistic statistic, HttpUrl fallbackUrl, boolean reuseSession) {
        this.owner = owner;
        this.sessionCenter = sessionCenter;
        this.url = url;
        this.statistic = statistic;
        this.fallbackUrl = fallbackUrl;
        this.reuseSession = reuseSession;
    }

    @Override
    public void run() {
        long backup_start = System.currentTimeMillis();
        Session session = sessionCenter.get(url, SessionType.a, 3000L);
        // Measured even when get returns null after the full wait.
        statistic.connWaitTime = System.currentTimeMillis() - backup_start;
        statistic.spdyRequestSend = (session != null);
        Session sessionToUse = RequestTask2.obtainSession(owner, session, sessionCenter, fallbackUrl, reuseSession);
        RequestTask2.startRequest(owner, sessionToUse, owner.context.request.getRequest());
    }

}

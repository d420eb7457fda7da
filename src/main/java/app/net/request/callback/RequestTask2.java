/*
 * Runs one network request for a RequestSession on a worker thread. run first checks connectivity
 * and how long the app has been in the background, failing the request through the session
 * listener if either check fails. It then picks a Session: asynchronously through sendAsync when
 * the SSL flag is on, otherwise synchronously through getSessionWithFallback. The chosen session
 * sends the request, after applyHeaders adds cookie, cache and timeout headers, and the returned
 * Cancelable is kept so cancel can abort it. The finished flag is shared with the RequestSession,
 * and helper tasks given this instance re-enter through the static obtainSession and startRequest
 * bridges.
 */
package app.net.request.callback;

import android.text.TextUtils;

import anet.channel.Config;
import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.NoAvailStrategyException;
import anet.channel.Session;
import anet.channel.SessionCenter;
import anet.channel.appmonitor.AppMonitor;
import anet.channel.bytes.ByteArray;
import anet.channel.entity.ENV;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.SessionType;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;
import anet.channel.session.HttpSession;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.AppLifecycle;
import anet.channel.util.ErrorConstant;
import anet.channel.util.HttpUrl;
import anet.channel.util.StringUtils;

import net.rentarex.cache.CacheDates;
import net.rentarex.cache.CacheStore;
import app.network.config.NetworkConfig;
import net.garvevia.CookieHelper;
import net.rentarex.init.NetworkInit;
import app.net.quality.parcel.NetworkResponse;
import app.transport.StreamListener;
import util.text.codec.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestTask2 implements CancelableTask {

    public static final String LOG_TAG = StringDecoder.decode("");
    /**
     * 131072 bytes, that is 128 × 1024.
     */
    public static final int MAX_BUFFER_SIZE = 131072;

    public RequestSession context;

    /**
     * Aliased to context.finished by the constructor, so setting it here marks the whole session
     * finished, not just this task.
     */
    public volatile AtomicBoolean finished = null;
    public CacheStore cache = null;
    public CacheStore.CacheEntry cacheEntry = null;
    public ByteArrayOutputStream responseBuffer = null;

    public String referer = StringDecoder.decode("");
    /**
     * Volatile because cancel may run on a different thread from the one that runs run and stores
     * the Cancelable.
     */
    public volatile Cancelable cancelable = null;
    public volatile boolean cancelled = false;
    public int attempts = 0;
    public int maxAttempts = 0;
    public boolean verbose = false;
    public boolean bypassCache = false;
    public ResponseData response = null;

    public RequestTask2(RequestSession context, CacheStore cache, CacheStore.CacheEntry cacheEntry) {
        this.context = context;
        // Share the session's flag instead of creating a new one, so finishing here is visible to
        // the session.
        finished = context.finished;
        this.cache = cache;
        this.cacheEntry = cacheEntry;
        // The referer is read once from the request headers at construction; later header edits
        // are not picked up.
        referer = context.request.getHeaders().get(StringDecoder.decode(""));
    }

    @Override
    public void cancel() {
        // The flag is set before aborting, so a sendRequest that has not yet started is skipped
        // even when no Cancelable exists yet.
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        RequestStatistic rs = context.request.statistic;
        // Copy the referer into the statistic so the final report carries it.
        rs.f_refer = referer;
        if (!NetworkStatusHelper.isConnected()) {
            // Retry once after a short delay before reporting the missing network
            if (NetworkConfig.isCdnEnabled() && rs.statusCode != ErrorConstant.ERROR_NO_NETWORK) {
                // Storing ERROR_NO_NETWORK here marks that the one retry has been used. For
                // example, if the first run is offline, the task is resubmitted after 1000 ms; if
                // the second run is still offline, the status code already matches, so the else
                // branch reports failure.
                rs.statusCode = ErrorConstant.ERROR_NO_NETWORK;
                ThreadPoolExecutorFactory.submitScheduledTask(new PriorityTaskSubmitter(this), 1000L, TimeUnit.MILLISECONDS);
            } else {
                if (ALog.isPrintLog(ALog.LEVEL_I)) {
                    ALog.i(LOG_TAG, StringDecoder.decode(""), context.url, StringDecoder.decode(""), NetworkStatusHelper.getStatus());
                }
                // Mark finished and cancel the session future before notifying, so nothing else
                // completes the session after onFinish.
                finished.set(true);
                context.cancelFuture();
                rs.isDone.set(true);
                rs.statusCode = ErrorConstant.ERROR_NO_NETWORK;
                rs.msg = ErrorConstant.getErrMsg(ErrorConstant.ERROR_NO_NETWORK);
                rs.rspEnd = System.currentTimeMillis();
                context.listener.onFinish(new NetworkResponse(ErrorConstant.ERROR_NO_NETWORK, null, context.request.getRequest()));
            }
            return;
        }
        // Reject requests made while the app has stayed in the background too long
        if (NetworkConfig.isReportEnabled() && GlobalAppRuntimeInfo.isAppBackground() && AppLifecycle.lastEnterBackgroundTime > 0L && !AppLifecycle.isGoingForeground) {
            // Fails only when the time since entering the background exceeds the TTL and the URL
            // matches no rule, the bizId is not whitelisted and the request does not allow
            // background use. For example, with a 60000 ms TTL and 90000 ms in the background, a
            // request with none of these exemptions is rejected.
            if ((System.currentTimeMillis() - AppLifecycle.lastEnterBackgroundTime) > NetworkConfig.getTtlMs() && !NetworkConfig.matchesRule(context.request.getHttpUrl()) && !NetworkConfig.isInWhitelist(context.request.getRequest().getBizId()) && !context.request.getRequest().isAllowRequestInBg()) {
                finished.set(true);
                context.cancelFuture();
                if (ALog.isPrintLog(ALog.LEVEL_I)) {
                    ALog.i(LOG_TAG, StringDecoder.decode(""), context.url, StringDecoder.decode(""), context.request.getHttpUrl());
                }
                rs.isDone.set(true);
                rs.statusCode = ErrorConstant.ERROR_REQUEST_FAIL_IN_BG;
                rs.msg = ErrorConstant.getErrMsg(ErrorConstant.ERROR_REQUEST_FAIL_IN_BG);
                rs.rspEnd = System.currentTimeMillis();
                context.listener.onFinish(new NetworkResponse(ErrorConstant.ERROR_REQUEST_FAIL_IN_BG, null, context.request.getRequest()));
                // Besides the listener callback, an exception statistic with host and URL is
                // committed for monitoring.
                ExceptionStatistic exceptionStat = new ExceptionStatistic(ErrorConstant.ERROR_REQUEST_FAIL_IN_BG, null, StringDecoder.decode(""));
                exceptionStat.host = context.request.getHttpUrl().host();
                exceptionStat.url = context.request.getUrlString();
                AppMonitor.getInstance().commitStat(exceptionStat);
                return;
            }
        }
        if (ALog.isPrintLog(ALog.LEVEL_I)) {
            ALog.i(LOG_TAG, StringDecoder.decode(""), context.url, StringDecoder.decode(""), context.request.retryCount);
        }
        // With SSL on, the session is obtained through a callback; otherwise the lookup happens on
        // this thread.
        if (NetworkConfig.isSslEnabled()) {
            sendAsync();
            return;
        }
        try {
            Session session = getSessionWithFallback();
            // Null only when a background ConnectTask has taken over sending; getOrCreateSession
            // itself never returns null.
            if (session == null) {
                return;
            }
            sendRequest(session, context.request.getRequest());
        } catch (Exception e) {
            ALog.e(LOG_TAG, StringDecoder.decode(""), context.url, e, new Object[0]);
        }
    }

    private void sendAsync() {
        SessionCenter sessionCenter = getSessionCenter();
        HttpUrl httpUrl = context.request.getHttpUrl();
        boolean isIpv6 = httpUrl.containsNonDefaultPort();
        RequestStatistic requestStatistic = context.request.statistic;
        Request request = context.request.getRequest();

        // Dispatch is tried only for type 1, on the first attempt, with dispatch enabled and no
        // non-default port. The callback gets the original URL as well, so it can fall back after
        // the 3000 ms asyncGet wait.
        if (context.request.type == 1 && NetworkConfig.isDispatchEnabled() && context.request.retryCount == 0 && !isIpv6) {
            HttpUrl targetUrl = replaceHost(httpUrl);
            long callTime = System.currentTimeMillis();
            sessionCenter.asyncGet(targetUrl, SessionType.a, 3000L,
                    new SessionConnectCallback(this, requestStatistic, callTime, request, sessionCenter, httpUrl, isIpv6));
            return;
        }

        sendRequest(getOrCreateSession(null, sessionCenter, httpUrl, isIpv6), request);
    }

    /**
     * If a header value is present, the first occurrence of the host text in the URL string is
     * replaced by it. If the rebuilt URL fails to parse, the original URL is returned unchanged.
     */
    private HttpUrl replaceHost(HttpUrl httpUrl) {
        Map<String, String> headers = context.request.getHeaders();
        String host = headers.get(StringDecoder.decode(""));
        if (!TextUtils.isEmpty(host)) {
            HttpUrl newHttpUrl = HttpUrl.parse(httpUrl.urlString().replaceFirst(httpUrl.host(), host));
            if (newHttpUrl != null) {
                httpUrl = newHttpUrl;
            }
        }
        return httpUrl;
    }

    private void sendRequest(Session session, Request request) {
        // Nothing is sent without a session or after cancel; the Cancelable from session.request
        // is stored for cancel.
        if (session != null && !cancelled) {
            Request req = applyHeaders(request);
            RequestStatistic stat = context.request.statistic;
            stat.reqStart = System.currentTimeMillis();
            cancelable = session.request(req, new ResponseCallback(this, req, stat));
        }
    }

    /**
     * A builder is created only when some header or timeout must change; otherwise the same
     * Request object is returned.
     */
    private Request applyHeaders(Request request) {
        Request.Builder builder = null;

        if (context.request.isHostFallback()) {
            String cookie = CookieHelper.getCookie(context.request.getUrlString());
            if (!TextUtils.isEmpty(cookie)) {
                builder = request.newBuilder();
                String original = request.getHeaders().get(StringDecoder.decode(""));
                // An existing header value is joined to the cookie with a separator; without one,
                // the cookie alone is used.
                String value = !TextUtils.isEmpty(original) ? StringUtils.concatString(original, StringDecoder.decode(""), cookie) : cookie;
                builder.addHeader(StringDecoder.decode(""), value);
            }
        }
        if (cacheEntry != null) {
            if (builder == null) {
                builder = request.newBuilder();
            }
            // Cache entry data becomes headers: the validator when non-null, and the last-modified
            // time only when positive, formatted by CacheDates.
            if (cacheEntry.validator != null) {
                builder.addHeader(StringDecoder.decode(""), cacheEntry.validator);
            }
            if (cacheEntry.lastModifiedMillis > 0L) {
                builder.addHeader(StringDecoder.decode(""), CacheDates.formatDate(cacheEntry.lastModifiedMillis));
            }
        }
        // On the first attempt only, when the referer equals a fixed decoded value, the read
        // timeout is shortened to 3000 ms.
        if (context.request.retryCount == 0 && StringDecoder.decode("").equalsIgnoreCase(referer)) {
            if (builder == null) {
                builder = request.newBuilder();
            }
            builder.setReadTimeout(3000);
        }
        if (builder != null) {
            request = builder.build();
        }
        return request;
    }

    private SessionCenter getSessionCenter() {
        String appKey = context.request.getHeader(StringDecoder.decode(""));
        // Without the app key header, the default SessionCenter is used and no environment switch
        // happens.
        if (TextUtils.isEmpty(appKey)) {
            return SessionCenter.getInstance();
        }
        ENV env = ENV.ONLINE;
        String envStr = context.request.getHeader(StringDecoder.decode(""));
        if (StringDecoder.decode("").equalsIgnoreCase(envStr)) {
            env = ENV.PREPARE;
        } else if (StringDecoder.decode("").equalsIgnoreCase(envStr)) {
            env = ENV.TEST;
        }
        // Changing the environment also updates the global NetworkInit.env and switches
        // SessionCenter, which affects every later request.
        if (env != NetworkInit.env) {
            NetworkInit.env = env;
            SessionCenter.switchEnvironment(env);
        }
        Config config = Config.getConfig(appKey, env);
        // An unknown app key and environment pair gets a new Config built from the request
        // headers.
        if (config == null) {
            config = new Config.Builder().setAppkey(appKey).setEnv(env).setAuthCode(context.request.getHeader(StringDecoder.decode(""))).build();
        }
        return SessionCenter.getInstance(config);
    }

    private Session getSessionWithFallback() {
        SessionCenter center = getSessionCenter();
        HttpUrl httpUrl = context.request.getHttpUrl();
        boolean isIpv6 = httpUrl.containsNonDefaultPort();
        RequestStatistic reqStat = context.request.statistic;
        if (context.request.type == 1 && NetworkConfig.isDispatchEnabled() && context.request.retryCount == 0 && !isIpv6) {
            HttpUrl targetUrl = replaceHost(httpUrl);
            Session sess = null;
            try {
                // A 0 ms timeout asks for an existing session without waiting.
                sess = center.getThrowsException(targetUrl, SessionType.a, 0L);
            } catch (NoAvailStrategyException ex) {
                // No strategy means dispatch cannot work here, so the request falls back
                // immediately.
                return getOrCreateSession(null, center, httpUrl, isIpv6);
            } catch (Exception ex) {
                // other failures fall through to the background connect below
            }
            if (sess == null) {
                // Any other failure or a null session hands the connect to a background
                // ConnectTask, which sends the request itself; returning null stops run.
                ThreadPoolExecutorFactory.submitPriorityTask(new ConnectTask(this, center, targetUrl, reqStat, httpUrl, isIpv6), ThreadPoolExecutorFactory.Priority.NORMAL);
                return null;
            }
            ALog.i(LOG_TAG, StringDecoder.decode(""), context.url, StringDecoder.decode(""), sess);
            // Recorded so a later fallback in getOrCreateSession counts as degraded.
            reqStat.spdyRequestSend = true;
            return sess;
        }
        return getOrCreateSession(null, center, httpUrl, isIpv6);
    }

    private Session getOrCreateSession(Session session, SessionCenter sessionCenter, HttpUrl httpUrl, boolean isIpv6) {
        app.ipc.RequestSession owner = context.request;
        RequestStatistic reqStat = owner.statistic;
        // A SessionType.b session is looked up only when none was passed in, fallback is allowed,
        // the URL has no non-default port and no proxy is active.
        if (session == null && owner.canRetryWithFallback() && !isIpv6) {
            if (!NetworkStatusHelper.isProxy()) {
                session = sessionCenter.get(httpUrl, SessionType.b, 0L);
            }
        }
        if (session == null) {
            ALog.i(LOG_TAG, StringDecoder.decode(""), context.url);
            // As a last resort, a plain HttpSession is built from scheme plus host and the
            // request's URL, so this method always returns a session.
            ConnInfo connInfo = new ConnInfo(StringUtils.concatString(httpUrl.scheme(), StringDecoder.decode(""), httpUrl.host()), context.url, null);
            session = new HttpSession(GlobalAppRuntimeInfo.getContext(), connInfo);
        }
        if (reqStat.spdyRequestSend) {
            // A request first sent as SessionType.a that ends up here is marked degraded.
            reqStat.degraded = 1;
        }
        ALog.i(LOG_TAG, StringDecoder.decode(""), context.url, StringDecoder.decode(""), session);
        return session;
    }

    /**
     * Static bridge letting other classes given this task reach the private session logic.
     */
    public static Session obtainSession(RequestTask2 task, Session session, SessionCenter center, HttpUrl url, boolean isIpv6) {
        return task.getOrCreateSession(session, center, url, isIpv6);
    }

    /**
     * Static bridge to the private sendRequest, used once a session has been obtained elsewhere.
     */
    public static void startRequest(RequestTask2 task, Session ses, Request req) {
        task.sendRequest(ses, req);
    }

    // Buffered response: status code, headers and body chunks
    public static class ResponseData {
        public java.util.List<ByteArray> chunks = new ArrayList<>();
        public int statusCode;
        public Map<String, List<String>> headers;

        public ResponseData(int status, Map<String, List<String>> hdrs) {
            statusCode = status;
            headers = hdrs;
        }

        /**
         * Calls recycle on every buffered chunk; the list keeps its references afterwards.
         */
        public void recycle() {
            for (ByteArray chunk : chunks) {
                chunk.recycle();
            }
        }

        /**
         * Sends the status code and headers first, then each chunk numbered from 1, and returns
         * one past the last index. For example, three chunks use indices 1, 2 and 3 and return 4;
         * no chunks return 1.
         */
        public int deliver(StreamListener stream, int seqTag) {
            stream.onResponseCode(statusCode, headers);
            int index = 1;
            for (ByteArray chunk : chunks) {
                stream.onData(index, seqTag, chunk);
                index++;
            }
            return index;
        }
    }
}

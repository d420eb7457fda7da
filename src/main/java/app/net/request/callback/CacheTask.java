/*
 * Serves a request from the CacheStore when a fresh entry exists, and otherwise hands it to a
 * RequestTask2 run on the same thread. run compares a request header with decoded constants to
 * choose one of three paths: drop the cached entry, look it up, or look it up but ignore it. The
 * lookup time goes into the shared RequestStatistic. A fresh hit claims the session's finished
 * flag and replays status 200, the cached headers and the body to the listener. A miss installs
 * the network task as session.task, so a later cancelTask reaches it.
 */
package app.net.request.callback;

import anet.channel.bytes.ByteArray;
import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;
import net.rentarex.cache.CacheStore;
import app.net.quality.parcel.NetworkResponse;
import util.strings.codec.StringDecoder;

import java.net.HttpURLConnection;

/**
 * 缓存任务
 */
public class CacheTask implements CancelableTask {
    private RequestSession session = null;
    private CacheStore cache = null;
    /**
     * Volatile so that a cancel from another thread is seen by run's checks, both at entry and
     * just before the network hand-off.
     */
    private volatile boolean cancelled = false;

    public CacheTask(RequestSession session, CacheStore cache) {
        this.session = session;
        this.cache = cache;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        RequestStatistic statistic = session.request.statistic;
        // A cancelled run records 2 in ret; a fresh cache hit records 1.
        statistic.ret = 2;
    }

    @Override
    public void run() {
        if (cancelled) return;

        RequestStatistic statistic = session.request.statistic;
        // With no cache store, run does nothing, and no network task is started either.
        if (cache != null) {
            String key = session.request.getUrlString();
            Request request = session.request.getRequest();
            String headerValue = request.getHeaders().get(StringDecoder.decode(""));
            boolean skipCache = StringDecoder.decode("").equals(headerValue);
            boolean ignoreCached = false;
            CacheStore.CacheEntry data = null;
            long time = System.currentTimeMillis();

            // On this path the entry is deleted and never read, and the network task below is
            // given a null cache.
            if (skipCache) {
                cache.remove(key);
            } else {
                ignoreCached = StringDecoder.decode("").equals(headerValue);
                data = cache.get(key);

                if (ALog.isPrintLog(2)) {
                    ALog.i(StringDecoder.decode(""),
                            StringDecoder.decode(""), session.url,
                            StringDecoder.decode(""), (data != null),
                            StringDecoder.decode(""), statistic.cacheTime,
                            StringDecoder.decode(""), (data != null ? data.data.length : 0),
                            StringDecoder.decode(""), key);
                }
            }

            long endTime = System.currentTimeMillis();
            statistic.cacheTime = endTime - time;
            // For example, an entry that is present and fresh still gives false when the header
            // matched the ignore value, so that entry is passed to RequestTask2 as data.
            boolean freshness = (data != null) && !ignoreCached && data.isFresh();
            if (freshness) {//有有效的缓存数据，且请求头未要求忽略缓存的情况下
                // 满足条件，正式回调response，
                if (session.finished.compareAndSet(false, true)) {
                    session.cancelFuture();
                    statistic.ret = 1;
                    statistic.statusCode = HttpURLConnection.HTTP_OK;
                    statistic.msg = StringDecoder.decode("");
                    statistic.protocolType = StringDecoder.decode("");
                    statistic.rspEnd = endTime;
                    statistic.processTime = endTime - statistic.start;

                    if (ALog.isPrintLog(2)) {
                        ALog.i(StringDecoder.decode(""),
                                StringDecoder.decode(""), session.url,
                                StringDecoder.decode(""), session.request.getHttpUrl().urlString());
                    }
                    //回调onResponseCode，再onDataReceive,再onFinish
                    session.listener.onResponseCode(HttpURLConnection.HTTP_OK, data.responseHeaders);
                    // The listener expects this order: onResponseCode, then onData with the whole
                    // cached body as one chunk, then onFinish.
                    session.listener.onData(1, data.data.length, ByteArray.wrap(data.data));
                    NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_OK, StringDecoder.decode(""), request);
                    session.listener.onFinish(response);

                }
                return;
            } else {//没有缓存取，执行网络请求取
                // A cancel that arrives during the lookup stops the run here, before any network
                // task exists.
                if (cancelled) return;
                RequestTask2 task = new RequestTask2(session, skipCache ? null : cache, data);
                session.task = task;
                task.run();
                return;
            }
        }
    }
}

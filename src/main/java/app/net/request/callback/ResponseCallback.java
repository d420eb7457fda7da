/*
 * Receives the connection callbacks for one RequestTask2 and passes headers, body chunks and the
 * final result to the context's listener. The task's finished flag lets only the first of onFinish
 * or a redirect act, and makes any callbacks after that do nothing. onResponseCode decides whether
 * headers are held in task.response or sent to the listener at once, and whether the body should
 * also be collected into task.responseBuffer for the cache. onDataReceive then buffers or forwards
 * each chunk. onFinish either resubmits a new task for a failed attempt when nothing has reached
 * the listener yet, or flushes what is buffered, checks the body length and reports the result.
 */
package app.net.request.callback;

import anet.channel.RequestCb;
import anet.channel.appmonitor.AppMonitor;
import anet.channel.bytes.ByteArray;
import anet.channel.flow.FlowStat;
import anet.channel.flow.NetworkAnalysis;
import anet.channel.monitor.BandwidthSampler;
import anet.channel.request.Request;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;
import anet.channel.util.HttpHelper;
import anet.channel.util.HttpUrl;

import net.rentarex.cache.CacheDates;
import net.rentarex.cache.CacheStore;
import app.network.config.NetworkConfig;
import net.garvevia.CookieHelper;
import app.net.quality.parcel.NetworkResponse;
import util.text.codec.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResponseCallback implements RequestCb {

    public final RequestTask2 task;
    public final Request request;
    public final RequestStatistic statistic;

    public ResponseCallback(RequestTask2 task, Request request, RequestStatistic statistic) {
        this.task = task;
        this.request = request;
        this.statistic = statistic;
    }

    @Override
    public void onDataReceive(ByteArray data, boolean isLast) {
        // Once onFinish or a redirect has set the flag, chunks that arrive late are ignored.
        if (!task.finished.get()) {
            if (task.maxAttempts == 0) {
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url);
            }

            if (isLast) {
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url);
            }

            // maxAttempts counts the chunks received and is passed to onData as the chunk index; a
            // value of 0 before this step marks the first chunk.
            task.maxAttempts++;

            try {
                if (task.response != null) {
                    // buffer the chunks until enough data has arrived or the body is complete
                    task.response.chunks.add(data);
                    // More than 131072 received bytes, or the final chunk, flushes the buffered
                    // headers and chunks. Setting verbose and possibly bypassCache here stops
                    // onFinish from retrying after the listener has seen data.
                    if (statistic.recDataSize > 131072L || isLast) {
                        task.maxAttempts = task.response.deliver(task.context.listener, task.attempts);
                        task.verbose = true;
                        task.bypassCache = task.maxAttempts > 1;
                        task.response = null;
                    }
                } else {
                    // With nothing buffered, each chunk is forwarded at once together with the
                    // content length held in task.attempts, and bypassCache is set so that a later
                    // failure is not retried.
                    task.context.listener.onData(task.maxAttempts, task.attempts, data);
                    task.bypassCache = true;
                }

                // responseBuffer exists only if onResponseCode built a cache entry; the final
                // chunk stores the whole body under the request URL.
                if (task.responseBuffer != null) {
                    task.responseBuffer.write(data.getBuffer(), 0, data.getDataLength());
                    if (isLast) {
                        String url = task.context.request.getUrlString();
                        task.cacheEntry.data = task.responseBuffer.toByteArray();
                        long startTime = System.currentTimeMillis();
                        task.cache.put(url, task.cacheEntry);
                        ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url,
                                StringDecoder.decode(""), System.currentTimeMillis() - startTime,
                                StringDecoder.decode(""), task.cacheEntry.data.length,
                                StringDecoder.decode(""), url);
                    }
                }

            } catch (Exception e) {
                // A failure is logged and not rethrown, and the finished flag stays unset.
                ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url, e, new Object[0]);
            }
        }
    }

    @Override
    public void onFinish(int code, String msg, RequestStatistic stat) {
        // getAndSet makes sure the finish logic runs only once, even if a redirect races with it.
        if (!task.finished.getAndSet(true)) {
            boolean printLog = ALog.isPrintLog(ALog.LEVEL_I);
            int noDataRoaming = 3;
            if (printLog) {
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url,
                        StringDecoder.decode(""), code, StringDecoder.decode(""), msg);
            }

            try {
                if (code < 0 && task.context.request.canRetry()) {
                    // retry only while nothing has been handed to the listener yet
                    if (!task.verbose && !task.bypassCache) {
                        ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url);
                        if (task.response != null) {
                            // roaming becomes 4 when buffered chunks are dropped, or 3 when the
                            // buffer held no chunks.
                            stat.roaming = !task.response.chunks.isEmpty() ? 4 : noDataRoaming;
                            task.response.recycle();
                            task.response = null;
                        }

                        // Only the first failure records firstErrorCode, and tnetErrorCode is used
                        // when it is not zero; for example, code -1 with tnetErrorCode 0 records
                        // -1.
                        if (task.context.request.retryCount == 0) {
                            stat.firstProtocol = stat.protocolType;
                            stat.firstErrorCode = stat.tnetErrorCode != 0 ? stat.tnetErrorCode : code;
                        }

                        task.context.request.incrementRetry();
                        // The new task keeps the same cache and cacheEntry so the retry can still
                        // use the cached copy, while this task's flag stays true and blocks its
                        // own later callbacks.
                        task.context.finished = new AtomicBoolean();
                        task.context.task = new RequestTask2(task.context, task.cache, task.cacheEntry);
                        String errorTrace;
                        if (stat.tnetErrorCode != 0) {
                            errorTrace = code + StringDecoder.decode("") + stat.protocolType + StringDecoder.decode("") + stat.tnetErrorCode;
                            // Cleared so that the next attempt's trace does not repeat this error
                            // code.
                            stat.tnetErrorCode = 0;
                        } else {
                            errorTrace = String.valueOf(code);
                        }

                        stat.appendErrorTrace(errorTrace);
                        long now = System.currentTimeMillis();
                        // Adds the time this attempt took to retryCostTime and restarts the clock;
                        // for example, start 1000 and now 1600 adds 600.
                        stat.retryCostTime += now - stat.start;
                        stat.start = now;
                        ThreadPoolExecutorFactory.submitPriorityTask(task.context.task, ThreadPoolExecutorFactory.Priority.HIGH);
                        // The listener's onFinish is skipped because the resubmitted task will
                        // report the result.
                        return;
                    }

                    stat.msg = stat.msg + StringDecoder.decode("");
                    // If no retry happens, the statistic records why: roaming is 2 when chunks
                    // were forwarded (bypassCache) and 1 when only headers or a flush went out
                    // (verbose).
                    if (task.bypassCache) {
                        stat.roaming = 2;
                    } else if (task.verbose) {
                        stat.roaming = 1;
                    }

                    ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url);
                }

                // Flushes anything still buffered, for example a small body whose last chunk never
                // reached the 131072-byte threshold.
                if (task.response != null) {
                    task.response.deliver(task.context.listener, task.attempts);
                }

                task.context.cancelFuture();
                stat.isDone.set(true);
                // received body is shorter or longer than the announced content length
                if (task.context.request.isHostHeaderEmpty() && stat.contentLength != 0L && stat.contentLength != stat.rspBodyDeflateSize) {
                    // The result is changed to ERROR_DATA_LENGTH_NOT_MATCH with ret 0, so both the
                    // listener and the flow statistics see a failure; for example, a contentLength
                    // of 1000 with 800 bytes received.
                    stat.ret = 0;
                    stat.statusCode = ErrorConstant.ERROR_DATA_LENGTH_NOT_MATCH;
                    msg = ErrorConstant.getErrMsg(ErrorConstant.ERROR_DATA_LENGTH_NOT_MATCH);
                    stat.msg = msg;
                    ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url,
                            StringDecoder.decode(""), task.attempts,
                            StringDecoder.decode(""), stat.rspBodyDeflateSize);
                    ExceptionStatistic exceptionStatistic = new ExceptionStatistic(ErrorConstant.ERROR_DATA_LENGTH_NOT_MATCH, msg, StringDecoder.decode(""));
                    exceptionStatistic.url = task.context.request.getUrlString();
                    AppMonitor.getInstance().commitStat(exceptionStatistic);
                    code = ErrorConstant.ERROR_DATA_LENGTH_NOT_MATCH;
                }

                NetworkResponse finishResponse;
                // onResponseCode has already replayed the cached body for a 304, so the listener
                // is told 200.
                if (code == 304 && task.cacheEntry != null) {
                    stat.protocolType = StringDecoder.decode("");
                    finishResponse = new NetworkResponse(200, msg, request);
                } else {
                    finishResponse = new NetworkResponse(code, msg, request);
                }

                task.context.listener.onFinish(finishResponse);
                // Non-negative codes add a bandwidth sample of header plus body bytes over the
                // sendStart to rspEnd interval; failures record the network subtype instead.
                if (code >= 0) {
                    BandwidthSampler.getInstance().addSample(stat.sendStart, stat.rspEnd, stat.rspHeadDeflateSize + stat.rspBodyDeflateSize);
                } else {
                    stat.netType = NetworkStatusHelper.getNetworkSubType();
                }

                NetworkAnalysis.getInstance().commitFlow(new FlowStat(task.referer, stat));
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> headers) {
        // Nothing is done once the task has finished or been redirected.
        if (!task.finished.get()) {
            if (ALog.isPrintLog(ALog.LEVEL_I)) {
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), request.getSeq(),
                        StringDecoder.decode(""), code);
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), request.getSeq(),
                        StringDecoder.decode(""), headers);
            }

            if (HttpHelper.checkRedirect(request, code)) {
                String location = HttpHelper.getSingleHeaderFieldByKey(headers, StringDecoder.decode(""));
                if (location != null) {
                    HttpUrl redirectUrl = HttpUrl.parse(location);
                    // If the location cannot be parsed, it is logged and the response is handled
                    // as an ordinary one.
                    if (redirectUrl != null) {
                        // restart the request against the redirect target
                        if (task.finished.compareAndSet(false, true)) {
                            redirectUrl.lockScheme();
                            task.context.request.redirect(redirectUrl);
                            task.context.finished = new AtomicBoolean();
                            task.context.task = new RequestTask2(task.context, null, null);
                            statistic.recordRedirect(code, redirectUrl.simpleUrlString());
                            statistic.locationUrl = location;
                            ThreadPoolExecutorFactory.submitPriorityTask(task.context.task, ThreadPoolExecutorFactory.Priority.HIGH);
                        }

                        // Returns even when the compareAndSet fails, so a redirect response is
                        // never passed to the listener.
                        return;
                    }

                    ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), request.getSeq(), StringDecoder.decode(""), location);
                }
            }

            try {
                task.context.cancelFuture();
                CookieHelper.setCookiesFromHeaders(task.context.request.getUrlString(), headers);
                // task.attempts holds the parsed content length from here on; it sizes the cache
                // buffer and is the total passed with each chunk.
                task.attempts = HttpHelper.parseContentLength(headers);
                String url = task.context.request.getUrlString();
                // not modified: answer from the cached entry
                if (task.cacheEntry != null && code == 304) {
                    // Merges the 304 headers into the cached ones and extends the expiry only when
                    // the new one is later, then replays the cached body as chunk 1 and stores the
                    // entry again.
                    task.cacheEntry.responseHeaders.putAll(headers);
                    CacheStore.CacheEntry entry = CacheDates.parseHeaders(headers);
                    if (entry != null && entry.expiryMillis > task.cacheEntry.expiryMillis) {
                        task.cacheEntry.expiryMillis = entry.expiryMillis;
                    }

                    task.context.listener.onResponseCode(200, task.cacheEntry.responseHeaders);
                    task.context.listener.onData(1, task.cacheEntry.data.length, ByteArray.wrap(task.cacheEntry.data));
                    long startTime = System.currentTimeMillis();
                    task.cache.put(url, task.cacheEntry);
                    ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url,
                            StringDecoder.decode(""), System.currentTimeMillis() - startTime,
                            StringDecoder.decode(""), url);
                    return;
                }

                if (task.cache != null) {
                    // A header matching the decoded value removes the cached copy; otherwise the
                    // headers are parsed into a new entry that, if present, gets a header replaced
                    // and a body buffer.
                    if (StringDecoder.decode("").equals(HttpHelper.getSingleHeaderFieldByKey(headers, StringDecoder.decode("")))) {
                        task.cache.remove(url);
                    } else {
                        task.cacheEntry = CacheDates.parseHeaders(headers);
                        if (task.cacheEntry != null) {
                            HttpHelper.removeHeaderFiledByKey(headers, StringDecoder.decode(""));
                            headers.put(StringDecoder.decode(""), Arrays.asList(StringDecoder.decode("")));
                            // The buffer starts at the content length, or at 5120 bytes when that
                            // length is 0.
                            task.responseBuffer = new ByteArrayOutputStream(task.attempts == 0 ? 5120 : task.attempts);
                        }
                    }
                }

                headers.put(StringDecoder.decode(""), Arrays.asList(statistic.protocolType));
                boolean headerMatches = StringDecoder.decode("").equalsIgnoreCase(HttpHelper.getSingleHeaderFieldByKey(headers, StringDecoder.decode("")));
                // Headers are held back only if the header check fails,
                // NetworkConfig.isCacheEnabled is true and the content length is at most 131072.
                // Otherwise they go straight to the listener and verbose is set, which rules out a
                // retry.
                if (!headerMatches && NetworkConfig.isCacheEnabled() && task.attempts <= 131072) {
                    task.response = new RequestTask2.ResponseData(code, headers);
                } else {
                    task.context.listener.onResponseCode(code, headers);
                    task.verbose = true;
                }

            } catch (Exception e) {
                // A failure is logged only; the finished flag stays unset, so later callbacks
                // still run.
                ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), task.context.url, e, new Object[0]);
            }
        }
    }

}

/*
 * Collects what is measured about one request as public fields that request code writes directly
 * while it runs. extra is a JSON bag for keys with no field of their own, and errorTrace and
 * redirects build comma-separated histories that are mirrored into it.
 */
package anet.channel.statist;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timings, sizes and results of one request, filled as it runs.
 */
public class RequestStatistic {
    /**
     * Atomic, so a done mark set on one thread is seen by others, and a compareAndSet on it
     * succeeds for exactly one of them.
     */
    public final AtomicBoolean isDone = new AtomicBoolean(false);
    /**
     * Null until the first putExtra, so toString prints extra=null when nothing extra was
     * recorded.
     */
    public JSONObject extra;

    public String host;
    public String bizId;
    public String url;
    public String ip;
    public int port;
    public String msg = "";
    public String protocolType = "";
    public String firstProtocol;
    public String netType;
    public String traceId;
    public String pTraceId;
    public String process;
    public String f_refer;
    public String locationUrl;
    public String userInfo;
    public String speedBucket;
    public String abTestBucket;

    public int ret;
    public int statusCode;
    public int retryTimes;
    public int roaming;
    public int degraded;
    public int startType;
    public int deviceLevel;
    public int isFromExternal;
    public int firstErrorCode;
    public int tnetErrorCode;

    public boolean isSSL;
    public boolean isReqMain;
    public boolean isReqSync;
    public boolean spdyRequestSend;

    public long start;
    public long reqStart;
    public long netReqStart;
    public long reqServiceTransmissionEnd;
    public long sendStart;
    public long sendEnd;
    public long rspStart;
    public long rspEnd;
    public long rspCbDispatch;
    public long rspCbStart;
    public long rspCbEnd;
    public long sendBeforeTime;
    public long sendDataTime;
    public long firstDataTime;
    public long recDataTime;
    public long serverRT;
    public long cacheTime;
    public long processTime;
    public long callbackTime;
    public long lastProcessTime;
    public long oneWayTime;
    public long retryCostTime;
    public long connWaitTime;
    public long serializeTransferTime;
    public long sinceInitTime;
    public long sinceLastLaunchTime;
    public long contentLength;
    public long sendDataSize;
    public long recDataSize;
    public long reqHeadInflateSize;
    public long reqHeadDeflateSize;
    public long reqBodyInflateSize;
    public long reqBodyDeflateSize;
    public long rspHeadInflateSize;
    public long rspHeadDeflateSize;
    public long rspBodyInflateSize;
    public long rspBodyDeflateSize;

    /**
     * Kept beside extra so each append extends the earlier text instead of re-reading the JSON
     * value.
     */
    private final StringBuilder errorTrace = new StringBuilder();
    private final StringBuilder redirects = new StringBuilder();

    public RequestStatistic(String host, String bizId) {
        this.host = host;
        this.bizId = bizId;
    }

    /**
     * Creates extra lazily. A JSONException from put, such as one for a NaN or infinite number, is
     * swallowed, and the value is simply not stored.
     */
    public void putExtra(String key, Object value) {
        try {
            if (extra == null) extra = new JSONObject();
            extra.put(key, value);
        } catch (Exception ignore) {
        }
    }

    /**
     * Each call re-puts the whole history under errorTrace, e.g. appendErrorTrace("dns") then
     * appendErrorTrace("conn") leaves "dns,conn".
     */
    public void appendErrorTrace(String trace) {
        if (errorTrace.length() > 0) errorTrace.append(',');
        errorTrace.append(trace);
        putExtra("errorTrace", errorTrace.toString());
    }

    public void recordRedirect(int code, String url) {
        if (redirects.length() > 0) redirects.append(',');
        redirects.append(code).append('=').append(url);
        putExtra("redirect", redirects.toString());
    }

    @Override
    public String toString() {
        return "RequestStatistic{host=" + host + ", url=" + url + ", ret=" + ret + ", statusCode=" + statusCode
                + ", msg=" + msg + ", retryTimes=" + retryTimes + ", sendDataSize=" + sendDataSize
                + ", recDataSize=" + recDataSize + ", oneWayTime=" + oneWayTime + ", extra=" + extra + "}";
    }
}

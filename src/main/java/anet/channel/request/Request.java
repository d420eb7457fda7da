/*
 * Immutable request built through Builder. The constructor fills defaults for method, charset and
 * statistic, and newBuilder copies every field back into a Builder so a changed copy can be built.
 * The copy shares the body, params and statistic objects with the original, while headers get a
 * new map.
 */
package anet.channel.request;

import anet.channel.statist.RequestStatistic;
import anet.channel.util.HttpUrl;

import java.util.HashMap;
import java.util.Map;

/**
 * An immutable HTTP request of the network SDK; change it through {@link #newBuilder()}.
 */
public class Request {
    /**
     * Public so the sending code can fill in timing and size results. Every copy made by
     * newBuilder shares this same object.
     */
    public final RequestStatistic statistic;
    private final HttpUrl url;
    private final String method;
    private final BodyEntry body;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final String charset;
    private final int readTimeout;
    private final int connectTimeout;
    private final boolean redirectEnable;
    private final int redirectTimes;
    private final String bizId;
    private final String seq;
    private final boolean allowRequestInBg;

    private Request(Builder b) {
        this.url = b.url;
        // The method defaults by body: no body gives GET, a body gives POST. An explicit method is
        // kept even when there is a body.
        this.method = b.method == null ? (b.body != null ? "POST" : "GET") : b.method;
        this.body = b.body;
        // The builder's own header map is kept, not copied, so headers added to the same Builder
        // after build() also change this request.
        this.headers = b.headers;
        this.params = b.params;
        this.charset = b.charset == null ? "UTF-8" : b.charset;
        this.readTimeout = b.readTimeout;
        this.connectTimeout = b.connectTimeout;
        this.redirectEnable = b.redirectEnable;
        this.redirectTimes = b.redirectTimes;
        this.bizId = b.bizId;
        this.seq = b.seq;
        this.allowRequestInBg = b.allowRequestInBg;
        // Without a given statistic, a new one is made from the URL's host (null when the URL is
        // null) and the biz id.
        this.statistic = b.statistic != null ? b.statistic : new RequestStatistic(url == null ? null : url.host(), bizId);
    }

    public HttpUrl getHttpUrl() { return url; }
    public String getUrlString() { return url == null ? null : url.urlString(); }
    public String getMethod() { return method; }
    public BodyEntry getBody() { return body; }
    public Map<String, String> getHeaders() { return headers; }
    public Map<String, String> getParams() { return params; }
    public String getCharset() { return charset; }
    public int getReadTimeout() { return readTimeout; }
    public int getConnectTimeout() { return connectTimeout; }
    public boolean isRedirectEnable() { return redirectEnable; }
    public int getRedirectTimes() { return redirectTimes; }
    public String getBizId() { return bizId; }
    public String getSeq() { return seq; }
    public boolean isAllowRequestInBg() { return allowRequestInBg; }

    public Builder newBuilder() {
        Builder b = new Builder();
        b.url = url;
        b.method = method;
        b.body = body;
        // A fresh header map, so header changes on the new builder leave this request untouched.
        // Params are shared as the same map.
        b.headers = new HashMap<>(headers);
        b.params = params;
        b.charset = charset;
        b.readTimeout = readTimeout;
        b.connectTimeout = connectTimeout;
        b.redirectEnable = redirectEnable;
        b.redirectTimes = redirectTimes;
        b.bizId = bizId;
        b.seq = seq;
        // The statistic is passed on, so requests built from the copy report into the same
        // RequestStatistic.
        b.statistic = statistic;
        b.allowRequestInBg = allowRequestInBg;
        return b;
    }

    public static class Builder {
        private HttpUrl url;
        private String method;
        private BodyEntry body;
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> params;
        private String charset;
        /**
         * Ten-second defaults in milliseconds, the unit HttpURLConnection takes. The timeout
         * setters keep these when given zero or less.
         */
        private int readTimeout = 10000;
        private int connectTimeout = 10000;
        private boolean redirectEnable = true;
        private int redirectTimes;
        private String bizId;
        private String seq;
        private RequestStatistic statistic;
        private boolean allowRequestInBg;

        public Builder setUrl(HttpUrl url) { this.url = url; return this; }
        /**
         * The string is parsed at once, so the getters only ever see the parsed HttpUrl.
         */
        public Builder setUrl(String url) { this.url = HttpUrl.parse(url); return this; }
        public Builder setMethod(String method) { this.method = method; return this; }
        public Builder setBody(BodyEntry body) { this.body = body; return this; }
        public Builder setReadTimeout(int t) { if (t > 0) this.readTimeout = t; return this; }
        public Builder setConnectTimeout(int t) { if (t > 0) this.connectTimeout = t; return this; }
        public Builder setRedirectEnable(boolean e) { this.redirectEnable = e; return this; }
        public Builder setRedirectTimes(int n) { this.redirectTimes = n; return this; }
        public Builder setBizId(String bizId) { this.bizId = bizId; return this; }
        public Builder setSeq(String seq) { this.seq = seq; return this; }
        public Builder setRequestStatistic(RequestStatistic rs) { this.statistic = rs; return this; }
        public Builder setParams(Map<String, String> params) { this.params = params; return this; }
        public Builder setCharset(String charset) { this.charset = charset; return this; }

        public Builder setHeaders(Map<String, String> headers) {
            // Replaces all headers with copies of the given entries. Null just clears them, and
            // later changes to the passed map are not seen.
            this.headers.clear();
            if (headers != null) this.headers.putAll(headers);
            return this;
        }

        public Builder addHeader(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}

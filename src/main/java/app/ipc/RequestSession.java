/*
 * Turns a NetworkRequest2 configuration into a concrete Request and tracks that request across
 * retries and redirects. The constructor works out the sequence id, the timeouts and the retry
 * limit, parses the URL, creates the RequestStatistic and builds the first Request. redirect
 * rebuilds the Request for a new URL after raising the redirect count, while incrementRetry raises
 * retryCount and copies it into the statistic. Header checks read the original configuration, not
 * the current Request.
 */
package app.ipc;

import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.strategy.utils.AddressUtils;
import anet.channel.util.ALog;
import anet.channel.util.HttpUrl;
import anet.channel.util.Utils;

import common.strings.codec.StringDecoder;

import app.network.config.NetworkConfig;
import app.net.quality.parcel.NetworkRequest2;
import net.rentarex.ids.IdGenerator;

import java.util.HashMap;
import java.util.Map;

public class RequestSession {
    public final int type;
    public final  String seq;
    /**当前请求*/
    private Request currentRequest = null;
    /**重定向次数*/
    private int redirectTimes = 0;
    /**最大重试次数*/
    private int maxRetries = 0;
    /**配置参数*/
    private  NetworkRequest2 config;
    private final boolean allowRedirect;
    /**连接超时时间*/
    public final int connectTimeout;
    /**读取超时时间*/
    public final int readTimeout;
    /**统计*/
    public RequestStatistic statistic;
    /**已重试次数*/
    public int retryCount = 0;

    public RequestSession(NetworkRequest2 config, int reqType, boolean allowReds) {
        if (config == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        this.config = config;
        this.type = reqType;
        this.allowRedirect = allowReds;
        // The tag passed to the id generator depends only on whether type is 0.
        this.seq = IdGenerator.generateId(config.namespace, StringDecoder.decode(type == 0 ? "" : ""));
        // A timeout of zero or less falls back to 12000 ms times the network time factor; for
        // example, a factor of 1.5 gives 18000 ms.
        this.connectTimeout = config.connectTimeout > 0 ? config.connectTimeout : (int) (Utils.getNetworkTimeFactor() * 12000.0F);
        this.readTimeout = config.readTimeout > 0 ? config.readTimeout : (int) (Utils.getNetworkTimeFactor() * 12000.0F);
        // Retry counts outside 0..3 fall back to 2: 5 becomes 2, while 0 stays 0, meaning no
        // retries.
        this.maxRetries = config.retries >= 0 && config.retries <= 3 ? config.retries : 2;
        // Order matters: buildUrl throws for an unparsable URL before anything else is built, and
        // statistic must exist before buildRequest, which attaches it to the Request.
        HttpUrl url = buildUrl();
        this.statistic = new RequestStatistic(url.host(), String.valueOf(config.bizId));
        this.statistic.url = url.simpleUrlString();
        this.currentRequest = buildRequest(url);
    }

    /**
     * 设置请求的URL
     **/
    private HttpUrl buildUrl() {
        HttpUrl url = HttpUrl.parse(config.url);
        if (url == null) {
            throw new IllegalArgumentException(StringDecoder.decode("")
                    + config.url);
        }

        // With tracing disabled, the scheme is downgraded and locked; otherwise it is locked only
        // when one configuration header matches a fixed value.
        if(!NetworkConfig.isTraceEnabled()) {
            ALog.i(StringDecoder.decode("")
                          , StringDecoder.decode(""), seq);
            url.downgradeSchemeAndLock();
        } else {
            if (StringDecoder.decode("").equalsIgnoreCase(config.getHeader(StringDecoder.decode("")))) {
                url.lockScheme();
            }
        }

        return url;
    }

    /**
     * 构建request对象
     **/
    private Request buildRequest(HttpUrl reqUrl) {
        // redirectTimes is read at build time, so redirect must raise it before rebuilding.
        Request.Builder bd=new Request.Builder().setUrl(reqUrl).setMethod(config.method)
                .setBody(config.body).setReadTimeout(this.readTimeout)
                .setConnectTimeout(this.connectTimeout).setRedirectEnable(config.redirectEnable).setRedirectTimes(this.redirectTimes)
                .setBizId(config.bizId).setSeq(this.seq).setRequestStatistic(statistic);

        bd.setParams(config.params);
        if (config.charset != null) {
            bd.setCharset(config.charset);
        }
        bd.setHeaders(buildHeaders(reqUrl));
        return bd.build();
    }

    /**
     * 设置请求头
     **/
    private Map<String, String> buildHeaders(HttpUrl reqUrl) {
        String host = reqUrl.host();
        // IPv4 hosts, and bracketed IPv6 literals such as [::1], count as IP hosts; the brackets
        // are stripped before the IPv6 check, and the length test rules out a bare "[]".
        boolean notIpHost = !AddressUtils.isIPv4Address(host);
        boolean isIPV6 = host.length() > 2 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']'
                && AddressUtils.isIPv6Address(host.substring(1, host.length() - 1));
        if (isIPV6) {
            notIpHost = false;
        }
        Map<String, String> headers = new HashMap<>();
        if (config.headers != null) {
            for (Map.Entry<String, String> entry : config.headers.entrySet()) {
                String name = entry.getKey();
                // Two header names are dropped for named hosts, and for IP hosts they are renamed
                // to one fixed name; one other name is kept only when a configuration header
                // matches a fixed value; every other header is copied unchanged.
                if (StringDecoder.decode("").equalsIgnoreCase(name) || StringDecoder.decode("").equalsIgnoreCase(name)) {
                    if (notIpHost) {
                        continue;
                    }
                    name = StringDecoder.decode("");
                } else {
                    boolean hasHost = StringDecoder.decode("").equalsIgnoreCase(config.getHeader(StringDecoder.decode("")));
                    if (StringDecoder.decode("").equalsIgnoreCase(name) && !hasHost) {
                        continue;
                    }
                }
                headers.put(name, entry.getValue());
            }
        }
        return headers;
    }

    public boolean canRetry() {
        // With maxRetries at 2, a retry is allowed while retryCount is 0 or 1.
        return retryCount < maxRetries;
    }

    public boolean isHostFallback() {
        return !StringDecoder.decode("").equalsIgnoreCase(config.getHeader(StringDecoder.decode("")));
    }

    public int getTimeout() {
        // The budget covers the first attempt plus every retry: a readTimeout of 10000 with
        // maxRetries at 2 gives 30000.
        return readTimeout * (maxRetries + 1);
    }

    public Request getRequest() {
        return currentRequest;
    }

    public void setRequest(Request request) {
        this.currentRequest = request;
    }

    public String getUrlString() {
        return currentRequest.getUrlString();
    }

    public HttpUrl getHttpUrl() {
        return currentRequest.getHttpUrl();
    }

    public boolean isRedirectAllowed() {
        return allowRedirect;
    }

    public void redirect(HttpUrl url) {
        ALog.i(StringDecoder.decode("")
               , StringDecoder.decode(""), seq
               , StringDecoder.decode(""), url.toString());

        // Raised before buildRequest so the new Request carries the updated redirect count; the
        // statistic URL also moves to the new target.
        ++redirectTimes;
        statistic.url = url.simpleUrlString();
        currentRequest = buildRequest(url);
    }

    public Map<String, String> getHeaders() {
        return currentRequest.getHeaders();
    }

    public String getHeader(String name){
        return config.getHeader(name);
    }

    public boolean isHostHeaderEmpty(){
        return StringDecoder.decode("").equals(config.getHeader(StringDecoder.decode("")));
    }

    public boolean canRetryWithFallback() {
        // Needs the global switch and a header check to pass; unless the switch-on flag is set,
        // fallback is allowed only before the first retry.
        return NetworkConfig.isSwitchEnabled() && !StringDecoder.decode("").equalsIgnoreCase(config.getHeader(StringDecoder.decode("")))
                && (NetworkConfig.isSwitchOn() || retryCount == 0);
    }

    public void incrementRetry() {
        // The pre-increment keeps statistic.retryTimes equal to retryCount after each call.
        statistic.retryTimes = ++retryCount;
    }
}

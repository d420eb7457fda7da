/*
 * Mutable settings for one POST, read by HttpUtils.httpPost: the URL, body bytes, timeouts,
 * connection flags, headers and an optional source of a socket factory. By default, both timeouts
 * are 30 seconds, output and input are on and caches are off. A response body is expected by
 * default, but it is not unzipped and the error stream is not read.
 */
package cn.jiguang.net;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    private final String url;
    private byte[] paras;
    /**
     * Milliseconds, passed straight to HttpURLConnection, where 0 means wait without a limit.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    private boolean doOutPut = true;
    private boolean doInPut = true;
    private boolean useCaches;
    private boolean needRetryIfHttpsFailed;
    private boolean haveRspData = true;
    /**
     * When set, httpPost unzips the body only if it starts with the gzip signature, so plain
     * bodies still pass through.
     */
    private boolean rspDatazip;
    /**
     * When set, a response code of 400 or more has its error stream read into the body.
     */
    private boolean needErrorInput;
    private SSLTrustManager sslTrustManager;
    /**
     * Insertion-ordered, so headers are set on the connection in the order they were added. A
     * repeated key keeps its first position but takes the last value.
     */
    private final Map<String, String> requestProperties = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getParas() {
        // Never returns null: a missing body becomes zero bytes, so httpPost sends a
        // Content-Length of 0.
        return paras == null ? new byte[0] : paras;
    }

    public void setBody(String body) {
        // A string body is encoded as UTF-8; for example, "é" becomes two bytes.
        this.paras = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    public void setBody(byte[] body) {
        // The array is kept as given, not copied, so later changes to it change what is sent.
        this.paras = body;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setDoOutPut(boolean doOutPut) {
        this.doOutPut = doOutPut;
    }

    public boolean isDoOutPut() {
        return doOutPut;
    }

    public void setDoInPut(boolean doInPut) {
        this.doInPut = doInPut;
    }

    public boolean isDoInPut() {
        return doInPut;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    public boolean isUseCaches() {
        return useCaches;
    }

    public void setNeedRetryIfHttpsFailed(boolean needRetryIfHttpsFailed) {
        this.needRetryIfHttpsFailed = needRetryIfHttpsFailed;
    }

    public void setHaveRspData(boolean haveRspData) {
        this.haveRspData = haveRspData;
    }

    public boolean isHaveRspData() {
        return haveRspData;
    }

    public void setRspDatazip(boolean rspDatazip) {
        this.rspDatazip = rspDatazip;
    }

    public boolean isRspDatazip() {
        return rspDatazip;
    }

    public void setNeedErrorInput(boolean needErrorInput) {
        this.needErrorInput = needErrorInput;
    }

    public boolean isNeedErrorInput() {
        return needErrorInput;
    }

    public void setSslTrustManager(SSLTrustManager sslTrustManager) {
        this.sslTrustManager = sslTrustManager;
    }

    public SSLTrustManager getSslTrustManager() {
        return sslTrustManager;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    public Map<String, String> getRequestProperties() {
        // Returns the live map, so callers can also add headers through it.
        return requestProperties;
    }
}

package net.rentarex;

import anet.channel.request.BodyEntry;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface NetRequest {

    String getPath();

    /**
     * get param list
     *
     * @return
     */
    List<KeyValue> getParams();

    /**
     * set param list
     *
     * @param params
     */
    void setParams(List<KeyValue> params);

    /**
     * putParam
     *
     * @param key
     * @param value
     */
    void putParam(final String key, final String value);

    /**
     * get header map
     *
     * @return
     */
    Map<String, String> getHeaderMap();

    /**
     * get header array
     *
     * @param name
     * @return
     */
    NamedValue[] getHeadersByName(String name);

    /**
     * get header list
     *
     * @return
     */
    List<NamedValue> getHeaders();

    /**
     * set header list
     *
     * @param headers
     */
    void setHeaders(List<NamedValue> headers);

    /**
     * get header named `name`
     *
     * @param name
     * @return
     */
    String getHeader(String name);

    /**
     * add request header
     *
     * @param name
     * @param value
     */
    void addHeader(String name, String value);

    /**
     * remove header
     *
     * @param header
     */
    void removeHeader(NamedValue header);

    /**
     * add request header entry
     *
     * @param header
     */
    void addHeaderEntry(NamedValue header);

    /**
     * set request method
     *
     * @param method
     */
    void setMethod(String method);

    /**
     * get request method
     *
     * @return
     */
    String getMethod();

    /**
     * get BodyEntry
     *
     * @return
     */
    BodyEntry getBodyEntry();

    /**
     * set body entry data
     *
     * @param data
     */
    void setBodyEntry(BodyEntry data);

    /**
     * get url.
     *
     * @return
     */
    @Deprecated
    URL getUrl();

    /**
     * get url string
     *
     * @return
     */
    String getUrlString();


    /**
     * get uri
     *
     * @return
     */
    @Deprecated
    URI getUri();

    /**
     * get stream handler
     *
     * @return
     */
    @Deprecated
    StreamReader getStreamHandler();

    /**
     * set stream handler
     *
     * @param handler {@link StreamReader}
     */
    @Deprecated
    void setStreamHandler(StreamReader handler);

    /**
     * Get the charset
     *
     * @return
     */
    String getContentCharset();

    /**
     * set charset
     *
     * @param charset
     */
    void setCharset(String charset);

    /**
     * whether redirects support
     *
     * @return
     */
    @Deprecated
    boolean isFollowRedirects();

    /**
     * set follow redirects support
     *
     * @param followRedirects
     */
    void setFollowRedirects(boolean followRedirects);

    /**
     * get connect timeout.
     *
     * @return
     */
    int getConnectTimeout();

    /**
     * set connect timeout.
     *
     * @param timeout
     */
    @Deprecated
    void setConnectTimeout(int timeout);

    /**
     * get read timeout
     *
     * @return
     */
    int getReadTimeout();

    /**
     * set read timeout
     *
     * @param timeout
     */
    void setReadTimeout(int timeout);

    /**
     * get retry times
     *
     * @return
     */
    int getRetryTimes();

    /**
     * set max retries
     *
     * @param maxRetries
     */
    void setMaxRetries(int maxRetries);

    /**
     * set retry interval
     *
     * @param retryInterval
     */
    void setRetryInterval(int retryInterval);

    /**
     * whether support ssl
     *
     * @return
     */
    boolean isSslEnabled();

    /**
     * set cookie used
     *
     * @param useCookies
     */
    @Deprecated
    void setUseCookies(boolean useCookies);

    /**
     * set uri
     *
     * @param uri
     */
    @Deprecated
    void setUri(URI uri);

    /**
     * get tag
     *
     * @return
     */
    String getTag();

    /**
     * set content type
     *
     * @param contentType
     */
    void setContentType(String contentType);

    /**
     * set content encoding
     *
     * @param contentEncoding
     */
    void setContentEncoding(String contentEncoding);
}

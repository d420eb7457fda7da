/*
 * Mutable request description that callers fill in through setters before passing it on. It keeps
 * two header stores: a list of named entries filled by addHeader, addHeaderEntry and setHeaders,
 * and a map filled by putParam, which getHeader checks first. The URL is kept as a raw string; the
 * java.net URL and URI forms are built on first request and cached. A stream handler is wrapped as
 * a StreamBodyEntry body, and the SSL flag is read from global network configuration at call time.
 */
package app.ipc;

import android.text.TextUtils;

import anet.channel.request.BodyEntry;
import anet.channel.util.ALog;

import app.network.config.NetworkConfig;

import common.strings.codec.StringDecoder;

import net.rentarex.KeyValue;
import net.rentarex.NamedValue;
import net.rentarex.NetRequest;
import net.rentarex.StreamReader;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestImpl implements NetRequest{

    /**是否跟随重定向*/
    private boolean redirectEnable = true;
    /**原始url*/
    private String rawUrl;
    /**
     * Filled by putParam, and so also by setUseCookies; getHeader looks here before headerList,
     * and getHeaderMap returns this map itself.
     */
    private Map<String,String> headers;
    private String bizId;
    /**请求头*/
    private List<NamedValue> headerList;
    private int connectTimeout;
    private int readTimeout;
    private int retryInterval;
    /**编码方式*/
    private String url = StringDecoder.decode("");
    /**重试次数*/
    private int retryTimes = 2;
    /**seq*/
    private String seq = StringDecoder.decode("");
    /**请求Body*/
    private BodyEntry body = null;
    /**请求方法*/
    private String method;
    private List<KeyValue> params;

    @Deprecated
    private URI javaUri;
    @Deprecated
    private URL javaUrl;

    public RequestImpl() {
    }

    public RequestImpl(String urlString) {
        this.rawUrl = urlString;
    }

    @Deprecated
    public RequestImpl(URI url) {
        this.javaUri = url;
        this.rawUrl = url.toString();
    }

    @Deprecated
    public RequestImpl(URL url) {
        this.javaUrl = url;
        this.rawUrl = url.toString();
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    @Deprecated
    public StreamReader getStreamHandler() {
        return null;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    @Deprecated
    public URL getUrl() {
        // The parsed URL is cached; if rawUrl cannot be parsed, the error is logged, null is
        // returned, and the next call tries parsing again because javaUrl is still null.
        if(javaUrl != null){
            return javaUrl;
        }
        if(rawUrl != null){
            try {
                javaUrl = new URL(rawUrl);
            } catch (Exception e) {
                ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), bizId, e);
            }
        }
        return javaUrl;

    }

    @Override
    public void setMaxRetries(int max) {
        this.retryTimes = max;
    }

    @Override
    public int getRetryTimes() {
        return retryTimes;
    }

    @Override
    public void addHeader(String name, String value) {
        if(name == null || value == null){
            return;
        }
        if(headerList == null){
            headerList = new ArrayList<>();
        }
        NamedValue header = new HeaderItem(name, value);
        headerList.add(header);
    }

    @Override
    public String getHeader(String name) {
        // A putParam value wins over list entries; otherwise the first list entry whose name
        // matches without regard to case is returned, or null if none matches.
        if(headers != null && headers.containsKey(name)){
            return headers.get(name);
        }
        NamedValue[] added = getHeadersByName(name);
        return added == null ? null : added[0].getValue();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getUrlString() {
        return rawUrl;
    }

    @Override
    @Deprecated
    public boolean isFollowRedirects() {
        return redirectEnable && !StringDecoder.decode("").equals(getHeader(StringDecoder.decode("")));
    }

    @Override
    public void setStreamHandler(StreamReader handler) {
        // Replaces any earlier body with one that reads its data from the handler through a
        // ReaderStubImpl.
        this.body = new StreamBodyEntry(handler);
    }

    @Override
    public void setCharset(String charset) {
        this.url = charset;
    }

    @Override
    public BodyEntry getBodyEntry() {
        return body;
    }

    @Override
    @Deprecated
    public URI getUri() {
        if(javaUri != null){
            return javaUri;
        }
        if(rawUrl != null){
            try {
                javaUri = new URI(rawUrl);
            } catch (Exception e) {
                ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), bizId, e);
            }
        }
        return javaUri;
    }

    @Override
    public void addHeaderEntry(NamedValue entry) {
        if(entry == null){
            return ;
        }
        if(headerList == null){
            headerList = new ArrayList<>();
        }
        // Replaces the first entry whose name matches without regard to case; if the loop ends
        // with no match, position equals the size and the entry is appended. Example: with
        // [Accept, Host], an entry named host replaces index 1, while Cookie ends at position 2
        // and is added.
        int position = 0;
        int headerSize = headerList.size();
        while (position < headerSize) {
            String headerName1 = headerList.get(position).getName();
            if (entry.getName().equalsIgnoreCase(headerName1)) {
                headerList.set(position, entry);
                break;
            }
            position++;
        }
        if(position >= headerList.size()){
            headerList.add(entry);
        }
    }

    @Override
    public void setParams(List<KeyValue> params) {
        this.params = params;
    }

    @Deprecated
    public void setJavaUrl(URL javaUrl) {
        this.javaUrl = javaUrl;
        this.rawUrl = javaUrl.toString();
    }

    @Override
    public void setFollowRedirects(boolean followRedirects) {
        this.redirectEnable = followRedirects;
    }

    @Override
    public String getContentCharset() {
        return url;
    }

    @Override
    public void setHeaders(List<NamedValue> headers) {
        this.headerList = headers;
    }

    @Override
    @Deprecated
    public void setUseCookies(boolean useCookies) {
        putParam(StringDecoder.decode(""), StringDecoder.decode(useCookies ? "" : ""));
    }

    @Override
    @Deprecated
    public void setUri(URI uri) {
        this.javaUri = uri;
    }

    @Override
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    @Override
    public void putParam(String name, String value) {
        // Null or empty names are ignored; a null value is stored, and a repeated name overwrites
        // the earlier value.
        if(TextUtils.isEmpty(name)){
            return ;
        }
        if(headers == null){
            headers = new HashMap<>();
        }
        headers.put(name, value);
    }

    @Override
    public String getTag() {
        return bizId;
    }

    @Override
    @Deprecated
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    @Override
    public Map<String, String> getHeaderMap() {
        return headers;
    }

    @Override
    public void setContentType(String contentType) {
        // Goes through addHeader, so a second call adds another Content-Type entry instead of
        // replacing the first, and a null value is dropped.
        addHeader("Content-Type", contentType);
    }

    @Override
    public void setRetryInterval(int interval) {
        this.retryInterval = interval;
    }

    @Override
    public void setBodyEntry(BodyEntry body) {
        this.body = body;
    }

    @Override
    public List<NamedValue> getHeaders() {
        return headerList;
    }

    @Override
    public boolean isSslEnabled() {
        // Not stored per request; it reflects the NetworkConfig value at the moment of the call.
        return NetworkConfig.isSslEnabled();
    }

    @Override
    public void setContentEncoding(String contentEncoding) {
        addHeader("Content-Encoding", contentEncoding);
    }

    @Override
    public NamedValue[] getHeadersByName(String name) {
        if(name == null){
            return null;
        }

        // Returns null rather than an empty array when nothing matches, which getHeader relies on
        // before reading element 0; null entries and entries with null names are skipped.
        NamedValue[] dock = null;
        ArrayList<NamedValue> result = new ArrayList<>();
        if(headerList != null){
            for(int i = 0; i < headerList.size(); i++){
                if(headerList.get(i) != null
                        && headerList.get(i).getName() != null
                        && headerList.get(i).getName().equalsIgnoreCase(name)){
                    result.add(headerList.get(i));
                }
            }

            if(result.size() > 0){
                dock = new NamedValue[result.size()];
                result.toArray(dock);
            }
        }
        return dock;
    }

    @Override
    public void removeHeader(NamedValue header) {
        if(headerList != null){
            // Removal uses equals on the list; HeaderItem does not override it, so for HeaderItem
            // entries only that same instance is removed.
            headerList.remove(header);
        }
    }

    @Override
    public String getPath() {
        return seq;
    }

    @Override
    public List<KeyValue> getParams() {
        return params;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }


}

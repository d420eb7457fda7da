/*
 * Runs one request synchronously on the calling thread. It builds the URL and query, opens an
 * HttpURLConnection, writes the body, reads the status and headers, and streams the body in 8 KB
 * chunks. Results go through RequestCb while the request's RequestStatistic is filled in. A path
 * that isn't interrupted ends in onFinish: ret 1 after a full read, ret 0 after an error,
 * including one thrown by a callback. The connection is disconnected in every case.
 */
package anet.channel.session;

import anet.channel.RequestCb;
import anet.channel.bytes.ByteArray;
import anet.channel.request.BodyEntry;
import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;
import anet.channel.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends one request over HTTP(S) with {@link HttpURLConnection} and streams the answer back
 * through the callback: status and headers, body chunks, then the end with the statistics.
 */
public class HttpConnector {
    private static final String TAG = "anet.HttpConnector";
    private static final int CHUNK = 8192;

    public static void connect(Request request, RequestCb cb) {
        RequestStatistic rs = request.statistic;
        HttpURLConnection conn = null;
        try {
            String url = request.getUrlString();
            String query = encodeParams(request.getParams(), request.getCharset());
            String method = request.getMethod();
            // Params travel as a form body only when there is no body and the method is neither
            // GET nor HEAD. Otherwise they are appended to the URL.
            boolean paramsAsBody = query != null && request.getBody() == null
                    && !"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method);
            if (query != null && !paramsAsBody) {
                // Appends with ? or & depending on whether the URL already has a query: .../p?x=1
                // with params a="1 2" becomes .../p?x=1&a=1+2.
                url = url + (url.indexOf('?') < 0 ? '?' : '&') + query;
            }
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            // Redirects are not followed here; a 3xx answer reaches the callback as it is.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            // Headers with a null or blank name, or a null value, are skipped rather than sent.
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                if (h.getKey() != null && !h.getKey().trim().isEmpty() && h.getValue() != null) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            rs.isSSL = "https".equalsIgnoreCase(u.getProtocol());
            rs.protocolType = "http";
            rs.sendStart = System.currentTimeMillis();
            BodyEntry body = request.getBody();
            if (body != null || paramsAsBody) {
                conn.setDoOutput(true);
                // An explicit Content-Type header wins. Otherwise the body's type is used, or for
                // params the form type with the request charset.
                String type = body != null ? body.getContentType() : "application/x-www-form-urlencoded; charset=" + request.getCharset();
                if (type != null && conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", type);
                }
                OutputStream out = conn.getOutputStream();
                if (body != null) {
                    rs.sendDataSize = body.writeTo(out);
                } else {
                    byte[] data = query.getBytes(request.getCharset());
                    out.write(data);
                    rs.sendDataSize = data.length;
                }
                out.close();
            }
            rs.sendEnd = System.currentTimeMillis();
            int code = conn.getResponseCode();
            rs.rspStart = System.currentTimeMillis();
            // serverRT is how long getResponseCode blocked: the wait for the answer and, when no
            // body was written, the connect as well.
            rs.serverRT = rs.rspStart - rs.sendEnd;
            rs.statusCode = code;
            rs.host = u.getHost();
            rs.port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
            try {
                // A failed lookup is ignored and leaves ip unchanged.
                rs.ip = InetAddress.getByName(u.getHost()).getHostAddress();
            } catch (Exception ignore) {
            }
            Map<String, List<String>> headers = new HashMap<>();
            long headSize = 0;
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // The null key holds the status line and is left out. headSize is only an
                // estimate, summing key lengths and each value list's toString length.
                if (h.getKey() != null) {
                    headers.put(h.getKey(), new ArrayList<>(h.getValue()));
                    headSize += h.getKey().length() + String.valueOf(h.getValue()).length();
                }
            }
            rs.rspHeadDeflateSize = headSize;
            rs.contentLength = HttpHelper.parseContentLength(headers);
            cb.onResponseCode(code, headers);

            // Codes of 400 and above read the error stream. When that stream is null, no data
            // callback is made.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            long total = 0;
            if (in != null) {
                byte[] pending = null;
                int pendingLen = 0;
                byte[] buf = new byte[CHUNK];
                int n;
                // Each chunk is held back one read so the last one can be sent with isLast true.
                // Reads of 8192, 8192 and 100 bytes give callbacks (8192, false), (8192, false),
                // (100, true). A new array is taken after each chunk, so a callback may keep the
                // one it got. An empty body gives no data callback.
                while ((n = in.read(buf)) != -1) {
                    // An interrupt, such as from FutureCancelable, stops reading and returns
                    // without onFinish; the finally block still disconnects.
                    if (Thread.currentThread().isInterrupted()) {
                        in.close();
                        return;
                    }
                    if (n == 0) continue;
                    // firstDataTime is measured from rspStart, the moment the status line arrived.
                    if (total == 0) rs.firstDataTime = System.currentTimeMillis() - rs.rspStart;
                    total += n;
                    rs.recDataSize = total;
                    rs.rspBodyDeflateSize = total;
                    if (pending != null) cb.onDataReceive(ByteArray.wrap(pending, pendingLen), false);
                    pending = buf;
                    pendingLen = n;
                    buf = new byte[CHUNK];
                }
                in.close();
                if (pending != null) cb.onDataReceive(ByteArray.wrap(pending, pendingLen), true);
            }
            rs.rspEnd = System.currentTimeMillis();
            rs.recDataTime = rs.rspEnd - rs.rspStart;
            // ret 1 means the exchange finished, whatever the HTTP status code was.
            rs.ret = 1;
            rs.msg = conn.getResponseMessage();
            cb.onFinish(code, rs.msg, rs);
        } catch (Throwable e) {
            // An interrupt during the request, such as a cancel, ends silently without onFinish.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Timeouts get their own error code, and every other failure gets the IO code.
            // statusCode then holds that error code instead of an HTTP status.
            int code = e instanceof SocketTimeoutException ? ErrorConstant.ERROR_REQUEST_TIMEOUT : ErrorConstant.ERROR_IO_EXCEPTION;
            ALog.e(TAG, "request failed", request.getSeq(), e);
            rs.ret = 0;
            rs.statusCode = code;
            rs.msg = ErrorConstant.getErrMsg(code) + ":" + e;
            rs.rspEnd = System.currentTimeMillis();
            cb.onFinish(code, rs.msg, rs);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encodeParams(Map<String, String> params, String charset) throws IOException {
        // Returns null for null or empty params, so the caller can tell there is nothing to send.
        if (params == null || params.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            // Null keys are skipped and null values are sent as empty, so {a=null} gives "a=". If
            // every key is null, the result is null.
            if (p.getKey() == null) continue;
            if (sb.length() > 0) sb.append('&');
            // URLEncoder encodes in the request charset and turns a space into +.
            sb.append(URLEncoder.encode(p.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), charset));
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}

/*
 * Sends one POST per call over HttpURLConnection and returns the code, the body and one value per
 * header, or null. Any exception, from a bad URL to an I/O failure, is logged through TraceLogger
 * and becomes null, so a null result is the only failure signal. The connection is disconnected on
 * every path.
 */
package app.network.http;

import android.content.Context;

import app.device.TraceLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POSTs to the SDK backend. A URL that is not absolute is resolved against the base URL in the system
 * property {@value #BASE_URL_PROPERTY}.
 */
public final class HttpClient {
    public static final String BASE_URL_PROPERTY = "sdk.backend.url";

    public static final class HttpRequest {
        public final String url;
        public final Map<String, String> headers;
        public final byte[] body;

        public HttpRequest(String url, Map<String, String> headers, byte[] body) {
            this.url = url;
            this.headers = headers;
            this.body = body;
        }
    }

    public static final class HttpResponse {
        public final int code;
        public final Map<String, String> headers;
        public final byte[] body;

        HttpResponse(int code, Map<String, String> headers, byte[] body) {
            this.code = code;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return code + " " + body.length;
        }
    }

    // null when the server can't be reached or does not answer 200
    public static HttpResponse execute(Context context, HttpRequest request) {
        HttpURLConnection conn = null;
        try {
            String base = System.getProperty(BASE_URL_PROPERTY);
            // new URL(base, spec) resolves by URL rules, so an absolute request URL overrides the
            // base and a relative path is joined onto it. Without the property the request URL
            // must be absolute, or new URL throws and null is returned.
            URL url = base == null ? new URL(request.url) : new URL(new URL(base), request.url);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15000 ms, so a stalled connect or read ends in an exception and a
            // null result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (request.headers != null) {
                for (Map.Entry<String, String> h : request.headers.entrySet()) {
                    // Headers with a null or empty name or a null value are skipped.
                    if (h.getKey() != null && h.getKey().length() > 0 && h.getValue() != null) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                // A null body is sent as zero bytes, so the output stream is always opened and
                // closed.
                out.write(request.body == null ? new byte[0] : request.body);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // The loop ends at the first read that returns 0 or less; with a non-empty buffer
                // that means end of stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, so it is dropped here.
                // Names are lower-cased and only the first value is kept.
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            return new HttpResponse(code, headers, bytes.toByteArray());
        } catch (Exception e) {
            TraceLogger.logException(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

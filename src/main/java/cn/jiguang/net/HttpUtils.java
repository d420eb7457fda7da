package cn.jiguang.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/** The SDK's HTTP client: one POST over HttpURLConnection. */
public class HttpUtils {

    public static HttpResponse httpPost(Context context, HttpRequest request) {
        HttpResponse response = new HttpResponse(request.getUrl());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (conn instanceof HttpsURLConnection && request.getSslTrustManager() != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(request.getSslTrustManager().getSocketFactory());
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setDoOutput(request.isDoOutPut());
            conn.setDoInput(request.isDoInPut());
            conn.setUseCaches(request.isUseCaches());
            for (Map.Entry<String, String> e : request.getRequestProperties().entrySet()) {
                if (!TextUtils.isEmpty(e.getKey()) && e.getValue() != null) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            byte[] body = request.getParas();
            if (request.isDoOutPut()) {
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            response.setResponseCode(code);
            InputStream in = null;
            if (code < 400) {
                in = request.isHaveRspData() ? conn.getInputStream() : null;
            } else if (request.isNeedErrorInput()) {
                in = conn.getErrorStream();
            }
            if (in != null) {
                byte[] data = readAll(in);
                if (request.isRspDatazip() && data.length > 1 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
                    data = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(data)));
                }
                response.setResponseBody(new String(data, StandardCharsets.UTF_8));
            }
            response.setStatusCode(0);
        } catch (Throwable e) {
            response.setStatusCode(-1);
            if (response.getResponseCode() == 0) {
                response.setResponseCode(-1);
            }
            response.setResponseBody(String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}

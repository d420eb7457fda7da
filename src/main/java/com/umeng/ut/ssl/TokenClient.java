/*
 * Sends one POST carrying the app key as UTF-8 text and collects the status code, the signature
 * header and the whole body into a TokenResult. Any status other than 200 and any exception give
 * null, and the exception is logged. With pinHost set, an HTTPS connection gets a
 * HostnameSocketFactory built for the target host. The signature is only read here and is not
 * checked.
 */
package com.umeng.ut.ssl;

import android.text.TextUtils;

import com.umeng.ut.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the app key to the token server and returns its answer with the signature header.
 * The system property {@value #URL_PROPERTY} replaces the server address.
 */
public class TokenClient {
    public static final String URL_PROPERTY = "com.umeng.ut.token.url";
    public static final String SIGNATURE_HEADER = "signature";

    public static TokenResult fetch(String url, String appKey, boolean pinHost) {
        // getProperty falls back to the url argument only when the property is unset, so a
        // property set to an empty value still wins and then fails the emptiness check.
        String target = System.getProperty(URL_PROPERTY, url);
        // A null app key also returns null, before any connection is opened.
        if (TextUtils.isEmpty(target) || appKey == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            URL address = new URL(target);
            conn = (HttpURLConnection) address.openConnection();
            if (pinHost && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new HostnameSocketFactory(address.getHost()));
            }
            // Ten-second limits on connecting and on each read; a timeout throws into the catch
            // and the result is null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // try-with-resources closes the request stream before getResponseCode, which then
            // sends the request and reads the status.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(appKey.getBytes("UTF-8"));
            }
            TokenResult result = new TokenResult();
            result.httpCode = conn.getResponseCode();
            if (result.httpCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Null when the server sends no such header; the body is still read.
            result.signature = conn.getHeaderField(SIGNATURE_HEADER);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[2048];
                int n;
                // read returns -1 at end of stream, which ends the loop; the whole body is
                // buffered in memory.
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            result.data = body.toByteArray();
            return result;
        } catch (Exception e) {
            DebugLog.logError("", e);
            return null;
        } finally {
            // Runs on every exit path, including the early null return for a status other than
            // 200.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

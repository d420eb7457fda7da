/*
 * Small blocking HTTP helpers built on HttpURLConnection: postRequest sends a string body and
 * returns the response body as text, and downloadFile writes a response body to a file. Both treat
 * only status 200 as success, and they return null for any other status or any thrown error,
 * logging the URL. readStreamToBytes and saveStreamToFile copy a stream in fixed-size chunks and
 * close it when they finish, so callers must not reuse the stream afterwards.
 */
package cn.jiguang.codec;

import cn.jiguang.log2.Logger2;

import stringguard.runtime.decoder.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HttpUtils2 {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            StringDecoder.decode(""), Locale.ENGLISH);

    /**
     * The cast means a URL whose scheme opens another kind of connection throws
     * ClassCastException; both callers catch it as a Throwable and return null.
     */
    public static HttpURLConnection openConnection2(String url)
            throws IOException {
        URL myUrl = new URL(url);
        return (HttpURLConnection) myUrl.openConnection();
    }

    /**
     * timeout is in milliseconds and applies separately to connecting and to each read. Returns
     * null on a non-200 status, on any exception, and when the body could not be read.
     */
    public static String postRequest(String url, int timeout, String param) {
        String result = null;
        try {
            HttpURLConnection conn = openConnection2(url);
            conn.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(StringDecoder.decode(""));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The request body is encoded with the platform default charset, while the response is
            // decoded with an explicitly named charset.
            byte[] inputByte = param.getBytes();
            conn.getOutputStream().write(inputByte);
            // getResponseCode completes the request and waits for the status line; it must come
            // after the body has been written.
            int responseCode = conn.getResponseCode();
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + url
                    + StringDecoder.decode("") + responseCode);
            if (200 == responseCode) {
                byte[] byteRet = readStreamToBytes(conn.getInputStream());
                if (byteRet != null) {
                    result = new String(byteRet, StringDecoder.decode(""));
                }
            } else {
                return null;
            }
        } catch (Throwable e) {
            Logger2.warnWithThrowable(StringDecoder.decode(""), StringDecoder.decode("") + url
                    + StringDecoder.decode(""), e);
            return null;
        }
        return result;
    }

    /**
     * Reads to end of stream in 1024-byte chunks. On a read error it logs and returns null rather
     * than partial data, because bytes is assigned only after the loop ends. The input stream is
     * closed in every case, and an IOException from close propagates to the caller.
     */
    public static byte[] readStreamToBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = null;
        byte[] bytes = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            bytes = baos.toByteArray();

        } catch (Throwable e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        } finally {
            if (is != null)
                is.close();
            if (baos != null)
                baos.close();
        }
        return bytes;
    }

    /**
     * Replaces any existing file at fileName with the stream's full contents, copying 8192 bytes
     * at a time until read returns 0 or -1. Errors propagate to the caller after both streams are
     * closed.
     */
    private static File saveStreamToFile(String fileName, InputStream is) throws IOException {
        File file = new File(fileName);
        if (!file.getParentFile().exists()) {
            file.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            int len;
            byte[] buffer = new byte[8192];
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Throwable e) {
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return file;
    }

    /**
     * No request method is set, so HttpURLConnection uses its default of GET. Returns the written
     * File on status 200 and null otherwise, including when writing the file fails.
     */
    public static File downloadFile(String url, int timeout, String fileName) {
        try {
            HttpURLConnection conn = openConnection2(url);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            int responseCode = conn.getResponseCode();
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + url
                    + StringDecoder.decode("") + responseCode);

            if (200 == responseCode) {
                // saveStreamToFile takes over this stream and closes it.
                InputStream is = conn.getInputStream();
                return saveStreamToFile(fileName, is);
            } else {
                return null;
            }

        } catch (Throwable e) {
            Logger2.warnWithThrowable(StringDecoder.decode(""), StringDecoder.decode("") + url
                    + StringDecoder.decode(""), e);
            return null;
        }
    }
}

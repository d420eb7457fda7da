/*
 * Fetches a URL over HttpURLConnection, returning the body as a string or as raw bytes, with
 * bounded retries. fetchString and fetchBytes each open a fresh connection per try, clamp
 * out-of-range retry counts to 1 and waits to 2000 ms, sleep between tries, and release the stream
 * and connection after every try. downloadBytes makes a single attempt with a size cap and a
 * completeness check against the reported content length, and downloadBytesWithRetry repeats it
 * without pausing. downloadBytesWithBackoff wraps fetchBytes in an outer loop, so its retries
 * multiply. Bodies are read through readBytes, and failures come back as null rather than as
 * exceptions.
 */
package cn.jpush.android.net;

import cn.jpush.android.util.ByteStrings;
import cn.jpush.android.util.IoUtils;
import cn.jpush.android.helper.Logger;

import text.strings.decoder.StringDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpFetcher {

    public static final String sharedTag = ByteStrings.decode(new byte[] {});
    private static final String privateTag = ByteStrings.decode(new byte[] {});

    /**
     * Returns the body of a 200 response decoded as text, or null. retryTimes counts extra tries
     * after the first, so retryTimes 3 allows up to four requests, with the same fixed sleep
     * before each retry. A non-200 code is not treated as an error here; it simply falls through
     * to the retry logic.
     */
    public static String fetchString(String url, int retryTimes, long waitTime2) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + url);

        // Only 1 to 10 are accepted; 0, negatives or 11 all become 1, meaning a single retry.
        if (retryTimes < 1 || retryTimes > 10) {
            retryTimes = 1;
        }

        if (waitTime2 < 200 || waitTime2 > 60000) {
            waitTime2 = 2000;
        }
        int retryCount = 0;
        // respStr keeps its value across iterations. A body read on a try whose cleanup then
        // failed is therefore still returned if every later try fails.
        String respStr = null;

        int respCode = -1;
        while (true) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            // only counts as done when the cleanup below also succeeds
            boolean fetched = false;
            try {
                URL url2 = new URL(url);
                connection = (HttpURLConnection) url2.openConnection();
                connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
                connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
                respCode = connection.getResponseCode();
                Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + respCode);
                if (respCode == 200) {
                    inputStream = connection.getInputStream();
                    byte[] data = readBytes(inputStream);
                    respStr = new String(data, StringDecoder.decode(""));
                    fetched = true;
                }
            } catch (Throwable e) {
                // respCode is not reset per try. When the failure came before a response, this
                // logs the previous try's code, or -1 on the first try.
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + retryCount + StringDecoder.decode("") + respCode);
            } finally {
                // The disconnect has its own catch, so a failure there still lets the stream be
                // closed.
                try {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Throwable e) {}
                    }
                    IoUtils.close((Closeable) inputStream);
                } catch (Exception e) {
                    fetched = false;
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                } catch (AssertionError e) {
                    fetched = false;
                    Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
                }
            }

            if (fetched) {
                return respStr;
            }

            // Reached after retryTimes retries. respStr is null here unless an earlier try read a
            // body but then failed cleanup.
            if (retryCount >= retryTimes) {
                return respStr;
            }

            retryCount++;
            try {
                Thread.sleep(waitTime2);
            } catch (InterruptedException e) {}
        }
    }
    /**
     * Reads the stream to its end through IoUtils. Callers close the stream themselves in their
     * finally blocks.
     */
    public static byte[] readBytes(InputStream inputStream)  throws IOException {
        return  IoUtils.toByteArray(inputStream);
    }
    /**
     * Makes a single attempt with no retry. It returns the body only when the code is 200, a body
     * was read, and the reported length is nonzero, not above size and not above the bytes read.
     * Any other outcome gives null.
     */
    private static byte[] downloadBytes(String url, int size) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + url);

        // Caps at or below 0x7800 (30720 bytes) are raised to it, so the effective limit is never
        // smaller than 30720.
        if (size <= 0x7800) {
            size = 0x7800;
        }

        byte[] data = null;
        try {
            URL url2 = new URL(url);
            connection = (HttpURLConnection) url2.openConnection();
            connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            connection.addRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            connection.setReadTimeout(5000);
            int respCode = connection.getResponseCode();
            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + respCode);
            if (respCode != 200) {
                if (400 == respCode) {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + url);
                } else if (404 == respCode) {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + url);
                } else {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + respCode + StringDecoder.decode("") + url);
                }
                return null;
            }

            data = null;
            // getContentLength gives -1 when the length is unknown. -1 passes both checks below,
            // since it is neither above size nor above data.length, so such a body is returned as
            // read. A length of exactly 0 counts as failure.
            int dataLen = connection.getContentLength();
            inputStream = connection.getInputStream();
            if (inputStream != null) {
                data = readBytes(inputStream);
            }

            if ((data != null) && (dataLen != 0)) {
                // The whole body has already been read when this limit is compared, so the cap
                // rejects the result rather than stopping the read.
                if (dataLen > size) {//  如果要下载的文件超过大小上限，则不下载
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + size);
                    return null;
                }

                if (data.length < dataLen) {// 如果没有下载完
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    return null;
                }
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
        } catch (Throwable e) {
            // Any failure, including a read timeout, is only logged, and data stays null unless
            // the read had completed.
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Throwable e) {}
        }
        return data;

    }
    /**
     * Calls downloadBytes up to retryTimes times back to back, with no pause, and stops at the
     * first non-null result. retryTimes of 0 or less makes no request and returns null.
     */
    public static byte[] downloadBytesWithRetry(String url, int retryTimes, int size) {
        int retryCount = 0;
        byte[] data = null;

        while (retryCount < retryTimes) {
            data = downloadBytes(url, size);

            if (data != null) {
                break;
            }
            retryCount++;
        }
        return data;
    }
    /**
     * Outer loop over fetchBytes, where each call itself makes up to retryTimes+1 requests with
     * growing sleeps. For example, attempts 2 and retryTimes 3 allow up to eight requests, and
     * attempts of 0 or less returns null at once.
     */
    public static byte[] downloadBytesWithBackoff(String url, int retryTimes,long waitTime, int attempts) {
        int retryCount = 0;

        byte[] data = null;
        while (retryCount < attempts){
            data = fetchBytes(url,retryTimes,waitTime);
            if(data != null){
                break;
            }
            retryCount ++;
        }
        return data;

    }

    /**
     * Like fetchString but returns raw bytes, uses a pause that grows on each retry, and defers
     * the length checks until after the loop. Only a 200 response ends the loop with a result.
     * Other codes, SSLPeerUnverifiedException and other exceptions all lead to a retry.
     */
    public static byte[] fetchBytes(String urlString, int retryTimes, long waitTime2) {
        URL url;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        int contentLength = 0;

        if (retryTimes < 1 || retryTimes > 10) {
            retryTimes = 1;
        }

        if (waitTime2 < 200 || waitTime2 > 60000) {
            waitTime2 = 2000;
        }
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + urlString);

        byte[] data = null;
        int retryCount = 0;

        int respCode = -1;
        while (true) {
            try {
                url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
                connection.addRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
                respCode = connection.getResponseCode();
                Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + respCode);
                if (respCode == 200) {
                    contentLength = connection.getContentLength();
                    inputStream = connection.getInputStream();
                    if (inputStream != null)
                        data = readBytes(inputStream);
                    // break skips the retry counter, but the finally block still closes the stream
                    // and disconnects.
                    break;
                }
            } catch(SSLPeerUnverifiedException e){
                Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
            } catch(SSLHandshakeException e){
                // A handshake failure leaves the loop at once without retrying. respCode is then
                // -1 or a non-200 code from an earlier try, so the code after the loop returns
                // null.
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                break;
            } catch (Exception e) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Once retries are exhausted, this returns null directly and skips the response-code
            // logging below.
            if (retryCount >= retryTimes) {
                return null;
            }
            retryCount++;
            // The backoff is linear: with the default 2000 ms, the sleeps are 2000, 4000, 6000 ms
            // and so on.
            long wait = retryCount * waitTime2;
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }

        }
        if (200 == respCode) {
            try {
                // A contentLength of -1 (unknown) passes, since no array is shorter than -1, while
                // 0 yields null. If the stream was null, data is null and data.length throws into
                // the catch below, which also yields null.
                if (contentLength != 0) {
                    if (data.length < contentLength) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        return null;
                    } else {
                        return data;
                    }
                } else {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    return null;

                }
            } catch (Exception e) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                return null;
            }
        } else if (400 == respCode) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + urlString);
            return null;
        } else if (404 == respCode) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + urlString);
            return null;
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + respCode + StringDecoder.decode("") + urlString);
            return null;
        }
    }
}

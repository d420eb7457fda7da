/*
 * Sends POST requests over HTTP(S) with a bounded number of attempts and folds the status code
 * into a small result code inside HttpResult. postText turns a string into bytes, optionally gzips
 * them, and configureEncryptedRequest AES-encrypts them under a fresh key. postBytes sends its
 * bytes unchanged through configureRequest. Both builders set 30-second timeouts, the body length,
 * the shared trust manager and headers, including an authorization token built by ReportSender.
 * Results are 0 on 200, -3 on 401, -1 on 404, 410, 429 and on 5xx other than 503, and -2 on 503,
 * on other codes, on any thrown error and when attempts run out.
 */
package cn.jiguang.remote2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.log3.Logger2;
import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.net.SSLTrustManager;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.util2.StringUtils2;

import obfuscation.strings.decoder.StringDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

public class HttpSender {

    /**
     * Shared by both request builders; it is created at most once, only when a certificate
     * configuration string is non-empty, and then attached to every later request.
     */
    public static SSLTrustManager sslTrustManager;

    /**
     * retryCount is the number of attempts, so 0 or less sends nothing and returns -2;
     * identifyType selects the cipher mode and the header set.
     */
    public static HttpResult postText(String urlStr, String content, Context context,
                                               boolean gzip, int retryCount, int identifyType) {
        try {
            byte[] contentBytes;
            try {
                // The charset name comes from the decoder; an unsupported charset ends the call
                // with -2 and the exception message.
                contentBytes = content.getBytes(StringDecoder.decode(""));
            } catch (UnsupportedEncodingException e) {
                return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
            }

            byte[] payload;
            try {
                // Compression happens before encryption, so the body sent is the encrypted form of
                // the gzipped bytes.
                payload = gzip ? GeneralUtils.gzip(contentBytes) : contentBytes;
            } catch (IOException e) {
                return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
            }

            HttpRequest request = new HttpRequest(urlStr);
            // The request is built once outside the loop, so every attempt resends the same
            // encrypted body, key and token.
            configureEncryptedRequest(request, context, payload, identifyType);
            // Trace with retryCount 3: responses 3005, 3005, 200 return 0 on the third attempt;
            // three 3005 responses leave the loop and fall through to -2.
            while (retryCount > 0) {
                retryCount--;
                HttpResponse response = HttpUtils.httpPost(context, request);
                int statusCode = response.getResponseCode();
                Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode("") + statusCode + StringDecoder.decode("") + retryCount);
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    return new HttpResult(0, response.getResponseBody());
                }

                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    return new HttpResult(-3, response.getResponseBody());
                }

                // 404, 410 and 429 skip this branch and return -1 below.
                if (statusCode != HttpsURLConnection.HTTP_NOT_FOUND && statusCode != HttpsURLConnection.HTTP_GONE && statusCode != 429) {
                    if (statusCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                        return new HttpResult(-2, response.getResponseBody());
                    }

                    // 3005 is retried with the next attempt
                    if (statusCode == 3005) {
                        continue;
                    }

                    // 3005 has already been filtered out, so reaching here means a 5xx code other
                    // than 503 or any higher code, giving -1.
                    if (statusCode >= HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                        return new HttpResult(-1, response.getResponseBody());
                    }

                    // Every remaining code, such as 302, 400 or 403, gives -2.
                    return new HttpResult(-2, response.getResponseBody());
                }

                return new HttpResult(-1, response.getResponseBody());
            }
        } catch (AssertionError e) {
            return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
        } catch (Exception e) {
            return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
        } catch (Throwable e) {
            return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
        }
        // Reached only when attempts are exhausted, either because every response was 3005 or
        // because retryCount started at 0 or below.
        return new HttpResult(-2, StringDecoder.decode(""));
    }

    /**
     * Same attempt loop and result mapping as postText, but the bytes are sent as given; keyType
     * selects the key and callMode 2 switches to the mode that expects response data.
     */
    public static HttpResult postBytes(Context context, String urlStr, byte[] bytes,
                                                int keyType, int retryCount, int callMode) {
        try {
            HttpRequest request = new HttpRequest(urlStr);
            // Built once, so all attempts share the same body and token.
            configureRequest(request, context, bytes, keyType, callMode);
            while (retryCount > 0) {
                --retryCount;
                HttpResponse response = HttpUtils.httpPost(context, request);
                int statusCode = response.getResponseCode();
                Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode("") + statusCode + StringDecoder.decode("") + retryCount);
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    return new HttpResult(0, response.getResponseBody());
                }

                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    return new HttpResult(-3, response.getResponseBody());
                }

                if (statusCode != HttpsURLConnection.HTTP_NOT_FOUND && statusCode != HttpsURLConnection.HTTP_GONE && statusCode != 429) {
                    if (statusCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                        return new HttpResult(-2, response.getResponseBody());
                    }

                    // 3005 is retried with the next attempt
                    if (statusCode == 3005) {
                        continue;
                    }

                    if (statusCode >= HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                        return new HttpResult(-1, response.getResponseBody());
                    }

                    return new HttpResult(-2, response.getResponseBody());
                }

                return new HttpResult(-1, response.getResponseBody());
            }
        } catch (AssertionError e) {
            return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
        } catch (Exception e) {
            return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
        } catch (Throwable e) {
            return new HttpResult(-2, StringDecoder.decode("") + e.getMessage());
        }
        return new HttpResult(-2, StringDecoder.decode(""));
    }

    /**
     * The length header is taken from the exact bytes set as body, and the auth header depends on
     * keyType and callMode.
     */
    private static void configureRequest(HttpRequest request, Context context, byte[] bytes,
                                   int keyType, int callMode) {
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        request.setDoOutPut(true);
        request.setDoInPut(true);
        request.setUseCaches(false);
        request.setBody(bytes);
        // Computed from the same array that is set as the body, so the two stay in step.
        request.setRequestProperty(StringDecoder.decode(""), String.valueOf(bytes.length));
        request.setNeedRetryIfHttpsFailed(true);
        if (sslTrustManager == null) {
            try {
                String certConfig = "";
                if (!TextUtils.isEmpty(certConfig)) {
                    sslTrustManager = new SSLTrustManager(certConfig);
                }
            } catch (Throwable ignored) {
            }

        }

        if (sslTrustManager != null) {
            request.setSslTrustManager(sslTrustManager);
        }

        request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setRequestProperty(StringDecoder.decode(""), ReportHelper.getNetworkInfo(context));
        request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        String host = StringDecoder.decode("");
        // Only in the test environment with a non-empty ReportSender.testOverride URL is the host
        // header taken from that URL's host; otherwise the decoded default is used.
        host = JCoreManager.isTestEnv() && !TextUtils.isEmpty(ReportSender.testOverride) ? Uri.parse(ReportSender.testOverride).getHost() : host;

        request.setRequestProperty(StringDecoder.decode(""), host);
        String key = AesCipher.keyFor(keyType);
        String token;

        // Mode 2 expects a gzipped response and reads the error stream, and its token comes from
        // ReportSender.decryptPrimary with the key. Any other mode expects no response data and
        // builds its token from a hex hash of the body plus the key.
        if (callMode == 2) {
            request.setHaveRspData(true);
            request.setRspDatazip(true);
            request.setNeedErrorInput(true);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            token = ReportSender.decryptPrimary(key);
            request.setRequestProperty(StringDecoder.decode(""), token);
        } else {
            request.setHaveRspData(false);
            request.setRspDatazip(false);
            // The token is tied to the exact body bytes, so the body must not change after this
            // point.
            token = StringUtils2.hashBytesToHex(bytes);
            token = ReportSender.buildToken(context, token, key);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode("") + token);
        }
    }

    /**
     * Each call generates a new AES key from a fresh seed; the encrypted body's hash or a
     * key-derived value becomes the token, depending on identifyType.
     */
    private static void configureEncryptedRequest(HttpRequest request, Context context, byte[] data,
                                                  int identifyType) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        request.setDoOutPut(true);
        request.setDoInPut(true);
        request.setUseCaches(false);
        String aesKey = AesCipher.keyFor(AesCipher.newKeySeed());
        // identifyType 2 or 3 selects one decoded cipher argument and every other type selects the
        // other; the final true flag is passed through to the cipher.
        byte[] body = AesCipher.encrypt(data, aesKey, StringDecoder.decode((identifyType == 2 || identifyType == 3) ? "" : ""), true);
        request.setBody(body);
        // The length is that of the encrypted body, not of the plaintext.
        request.setRequestProperty(StringDecoder.decode(""), String.valueOf(body.length));
        request.setNeedRetryIfHttpsFailed(true);
        if (sslTrustManager == null) {
            try {
                String certConfig = "";
                if (!TextUtils.isEmpty(certConfig)) {
                    sslTrustManager = new SSLTrustManager(certConfig);
                }
            } catch (Throwable ignored) {
            }
        }

        if (sslTrustManager != null) {
            request.setSslTrustManager(sslTrustManager);
        }

        request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setRequestProperty(StringDecoder.decode(""), ReportHelper.getNetworkInfo(context));
        // Types other than 2 and 3 expect response data only for type 4, and their token is built
        // from a hash of the encrypted body, the AES key and that flag. Types 2 and 3 always
        // expect a zipped response and read the error stream, and their token is derived from the
        // key alone.
        if (identifyType != 2 && identifyType != 3) {
            boolean expectResponse = identifyType == 4;
            request.setHaveRspData(expectResponse);
            request.setRspDatazip(expectResponse);
            String hash = StringUtils2.hashBytesToHex(body);
            hash = ReportSender.buildTokenWith(context, hash, aesKey, expectResponse);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode("") + hash);
        } else {
            request.setHaveRspData(true);
            request.setRspDatazip(true);
            request.setNeedErrorInput(true);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            String decoded;
            if (identifyType == 3) {
                // For type 3, the variable first holds an extra header name and is then reused for
                // the token from decryptSecondary.
                decoded = StringDecoder.decode("");
                request.setRequestProperty(decoded, StringDecoder.decode(""));
                decoded = ReportSender.decryptSecondary(aesKey);
            } else {
                decoded = ReportSender.decryptPrimary(aesKey);
            }

            request.setRequestProperty(StringDecoder.decode(""), decoded);
        }

        // This header is added in every mode, after the mode-specific ones.
        request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }
}

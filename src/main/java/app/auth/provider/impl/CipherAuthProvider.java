/*
 * Fetches a token in one encrypted HTTP round trip rather than building a request JSON.
 * requestTokenFromContext encrypts the extra argument with ByteCipher and posts it with a fixed
 * header set that carries the device utdid. It decrypts the reply only when the response header
 * marks it as encrypted, then wraps the text in a TokenPair. The other overrides return null, the
 * input unchanged, or an empty map; requestTokenFromContext builds its own headers rather than
 * calling buildHeaders.
 */
package app.auth.provider.impl;

import android.content.Context;

import app.common.text.StringDecoder;
import app.sdk.core.crypto.ByteCipher;
import app.device.TraceLogger;
import app.network.http.HttpClient;
import app.auth.provider.AuthRequest;
import app.auth.provider.TokenPair;
import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CipherAuthProvider extends AuthRequest {

    @Override
    public JSONObject buildRequestJson() {
        return null;
    }

    @Override
    public TokenPair requestTokenFromContext(SessionTracker session, Context context, String extra) throws Throwable {
        TraceLogger.logEvent(
                StringDecoder.decode(""),
                StringDecoder.decode("")
        );

        // extra must be non-null, or getBytes throws before any request is sent.
        byte[] encryptedPayload = ByteCipher.encrypt(
                extra.getBytes(Charset.forName(StringDecoder.decode("")))
        );

        Map<String, String> headers = new HashMap<>();
        headers.put(StringDecoder.decode(""), UtdidManager.getInstance().getUtdid());
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));

        HttpClient.HttpResponse response = HttpClient.execute(
                context,
                new HttpClient.HttpRequest(StringDecoder.decode(""), headers, encryptedPayload)
        );

        TraceLogger.logEvent(
                StringDecoder.decode(""),
                StringDecoder.decode("") + response
        );

        // A null response is reported by throwing, whereas a failed decrypt or decode below
        // returns null, so callers must handle both outcomes.
        if (response == null) {
            throw new RuntimeException(StringDecoder.decode(""));
        }

        // The base-class helper reads the response header that says whether the body needs
        // ByteCipher.decrypt.
        boolean isEncrypted = AuthRequest.readBooleanHeader(response);

        String tokenData;
        try {
            byte[] bodyBytes = response.body;
            if (isEncrypted) {
                bodyBytes = ByteCipher.decrypt(bodyBytes);
            }
            tokenData = new String(bodyBytes, Charset.forName(StringDecoder.decode("")));
        } catch (Exception e) {
            TraceLogger.logException(e);
            return null;
        }

        // The first slot is always empty; the whole decoded body becomes the second.
        return new TokenPair("", tokenData);
    }

    @Override
    public String buildRequestBody(SessionTracker session, String userId, JSONObject params) {
        return userId;
    }

    @Override
    public Map<String, String> buildHeaders(boolean useEncrypt, String nonce) {
        return new HashMap<>();
    }
}

/*
 * Requests a token through the inherited requestTokenInternal path, with a null request JSON, the
 * user id as the raw body, and headers that state whether encryption is on. Device details are
 * sent as JSON built from two fixed entries plus an extra map keyed by KEY_NAME.
 */
package app.auth.provider.impl;

import android.content.Context;

import app.common.text.StringDecoder;
import app.auth.provider.AuthRequest;
import app.auth.provider.TokenPair;
import analytics.tracker.SessionTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderAuthProvider extends AuthRequest {

    /**
     * Key name that buildDeviceJson writes into the extra map passed to toJsonString.
     */
    public static final String KEY_NAME = StringDecoder.decode("");

    @Override
    public JSONObject buildRequestJson() throws JSONException {
        return null;
    }

    @Override
    public String buildDeviceJson() throws JSONException {
        HashMap<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put(StringDecoder.decode(""), StringDecoder.decode(""));
        deviceInfo.put(StringDecoder.decode(""), StringDecoder.decode(""));
        HashMap<String, String> extra = new HashMap<>();
        extra.put(KEY_NAME, StringDecoder.decode(""));
        return toJsonString(deviceInfo, extra);
    }

    @Override
    public TokenPair requestTokenFromContext(SessionTracker session, Context context, String utdid) throws Throwable {
        // Passes utdid unchanged, along with a fixed decoded argument and true, to the inherited
        // requestTokenInternal.
        return requestTokenInternal(session, context, utdid, StringDecoder.decode(""), true);
    }

    @Override
    public String buildRequestBody(SessionTracker session, String userId, JSONObject params) {
        return userId;
    }

    @Override
    public Map<String, String> buildHeaders(boolean useEncrypt, String nonce) {
        Map<String, String> headers = new HashMap<>();
        // String.valueOf gives the literal text "true" or "false" as the header value.
        headers.put(StringDecoder.decode(""), String.valueOf(useEncrypt));
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));
        headers.put(StringDecoder.decode(""), StringDecoder.decode(""));
        return headers;
    }
}

/*
 * Subclasses supply only their parameter JSON, and the rest is shared. fetch and
 * requestTokenDefault start a call with the device utdid as user id. requestTokenInternal then
 * builds the envelope, encrypts it if asked, posts it with a fresh nonce and decrypts the answer
 * when its header says so. A failure on this path ends as null, and a thrown one is logged first.
 */
package app.auth.provider;

import android.content.Context;
import android.os.Build;

import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;
import app.device.PackageChecker;
import app.device.TraceLogger;
import app.network.http.HttpClient;
import app.sdk.core.crypto.ByteCipher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the SDK backend: a JSON envelope (SDK version, device, user id, the provider's parameters)
 * posted through {@link HttpClient}, optionally encrypted; the answer body is the returned {@link TokenPair}'s payload.
 */
public abstract class AuthRequest {
    public static final String ENCRYPT_HEADER = "x-encrypted";
    public static final String NONCE_HEADER = "x-nonce";

    /**
     * Called once per call by requestTokenInternal; a JSONException propagates and ends the call
     * as null in requestTokenDefault.
     */
    public abstract JSONObject buildRequestJson() throws JSONException;

    public String getSdkVersion() {
        return "1";
    }

    /**
     * The device map is serialized with an empty extra object and then parsed back into a
     * JSONObject by buildRequestBody.
     */
    public String buildDeviceJson() throws JSONException {
        HashMap<String, String> device = new HashMap<>();
        device.put("os", PackageChecker.getOsVersion());
        device.put("model", Build.MODEL);
        device.put("utdid", UtdidManager.getInstance().getUtdid());
        return toJsonString(device, new HashMap<String, String>());
    }

    public String toJsonString(HashMap<String, String> values, HashMap<String, String> extra) {
        JSONObject json = new JSONObject(values);
        // A failure to add extra is ignored, and the values alone are still returned.
        try {
            json.put("extra", new JSONObject(extra));
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    public JSONObject wrapCredentials(String key, String secret) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("secret", secret);
        return json;
    }

    /**
     * Produces {sdkVersion, device, userId, params}. On JSONException it logs and returns null,
     * which makes requestTokenInternal return null.
     */
    public String buildRequestBody(SessionTracker session, String userId, JSONObject params) {
        try {
            JSONObject json = new JSONObject();
            json.put("sdkVersion", getSdkVersion());
            json.put("device", new JSONObject(buildDeviceJson()));
            json.put("userId", userId);
            json.put("params", params);
            return json.toString();
        } catch (JSONException e) {
            TraceLogger.logException(e);
            return null;
        }
    }

    public Map<String, String> buildHeaders(boolean useEncrypt, String nonce) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The encryption header is the text true or false.
        headers.put(ENCRYPT_HEADER, String.valueOf(useEncrypt));
        headers.put(NONCE_HEADER, nonce);
        return headers;
    }

    public TokenPair requestTokenFromContext(SessionTracker session, Context context, String userId) throws Throwable {
        // Encryption is off on this path.
        return requestTokenInternal(session, context, userId, "", false);
    }

    public TokenPair requestTokenInternal(SessionTracker session, Context context, String userId, String url,
                                          boolean encrypt) throws Throwable {
        // A new random UUID for each call, sent as a header and kept as the returned TokenPair's
        // key.
        String nonce = UUID.randomUUID().toString();
        String body = buildRequestBody(session, userId, buildRequestJson());
        if (body == null) {
            return null;
        }
        byte[] bytes = body.getBytes("UTF-8");
        if (encrypt) {
            bytes = ByteCipher.encrypt(bytes);
        }
        HttpClient.HttpResponse response = HttpClient.execute(context, new HttpClient.HttpRequest(url, buildHeaders(encrypt, nonce), bytes));
        if (response == null) {
            return null;
        }
        // Decrypts only when the answer's own header reads true, whether or not the request was
        // encrypted.
        byte[] payload = readBooleanHeader(response) ? ByteCipher.decrypt(response.body) : response.body;
        return new TokenPair(nonce, new String(payload, "UTF-8"));
    }

    public TokenPair requestTokenDefault(SessionTracker session, Context context) {
        try {
            // The device utdid serves as the user id. Any Throwable from the call is logged and
            // turned into null.
            return requestTokenFromContext(session, context, UtdidManager.getInstance().getUtdid());
        } catch (Throwable t) {
            TraceLogger.logException(t);
            return null;
        }
    }

    public TokenPair fetch(SessionTracker session, Context context) {
        return requestTokenDefault(session, context);
    }

    public static boolean readBooleanHeader(HttpClient.HttpResponse response) {
        // Exact-key lookup; a missing header parses as false, so the body is taken as plain text.
        return Boolean.parseBoolean(response.headers.get(ENCRYPT_HEADER));
    }
}

/*
 * Provides device and session identifiers and a cached identity token to callers, with most public
 * methods first handing the context to UtdidManager's init through ensureInitialized. A Token is
 * built from the SessionManager singleton only when that session is not incomplete. When no token
 * is stored, getInfo asks SecondAuthProvider for a new one off the main thread. It then parses the
 * returned JSON payload and starts the session with the id and token it finds. hasValidInfo
 * instead restarts the session first, so it always depends on a fresh request and refuses to run
 * on the main thread.
 */
package app.identity;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;
import app.auth.provider.TokenPair;
import app.auth.provider.impl.SecondAuthProvider;
import app.device.DeviceInfo;
import app.device.TraceLogger;
import app.device.identity.DeviceIdentifier;
import core.strings.StringDecoder;

import org.json.JSONObject;

public class IdentityManager {
    public static String getDeviceId(Context context) {
        ensureInitialized(context);
        DeviceIdentifier.getInstance();
        return DeviceIdentifier.getDeviceId();
    }

    private static void ensureInitialized(Context context) {
        // A null context only skips initialization; callers still go on to query DeviceIdentifier
        // or DeviceInfo afterwards.
        if (context == null) {
            return;
        }
        UtdidManager.getInstance().init(context);
    }

    public static Token readStoredInfo(Context context) {
        SessionManager session = SessionManager.getInstance(context);
        // An incomplete session yields null rather than a partly filled Token; toInfo applies the
        // same test plus a null-session check.
        if (session.isIncomplete()) {
            return null;
        }
        return new Token(session.getId(), session.getToken(), session.getTimestamp());
    }

    public static boolean hasValidInfo(Context context) throws Exception {
        TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));
        // The thread check comes before the cache is cleared, so a main-thread call throws and
        // leaves the stored session untouched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception(StringDecoder.decode(""));
        }
        ensureInitialized(context);
        // Restarting the session discards the stored token, so the result reflects only the fetch
        // below and never an earlier cached value.
        clearCache(context);
        Token info = null;
        try {
            info = fetchInfo(context);
        } catch (Throwable ignored) {
        }
        // Exceptions from the fetch are swallowed, so a failure shows up only as info staying
        // null.
        return !Token.isEmpty(info);
    }

    // Falls back to requesting a new token, but never on the main thread.
    public static synchronized Token getInfo(Context context) {
        Token info;
        // The method is already synchronized on the class, so this block re-enters the same
        // monitor; getInfoId nests it once more in the same way.
        synchronized (IdentityManager.class) {
            TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));
            ensureInitialized(context);
            info = loadInfo(context);
            if (Token.isEmpty(info)) {
                // Here info is forced to null even when loadInfo returned a non-null but empty
                // Token.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    info = null;
                } else {
                    try {
                        info = fetchInfo(context);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return info;
    }

    public static void clearCache(Context context) {
        SessionManager.getInstance(context).restart();
    }

    private static Token fetchInfo(Context context) throws Exception {
        try {
            // A null TokenPair skips parsing and falls through to return null.
            TokenPair tokenPair = new SecondAuthProvider().requestTokenDefault(SessionTracker.getInstance(), context);
            if (tokenPair != null) {
                JSONObject jsonObject = new JSONObject(tokenPair.getPayload());
                SessionManager session = SessionManager.getInstance(context);
                // The id is read with optString, so a missing key gives an empty string, while a
                // missing token key makes getString throw, which the catch below turns into null.
                String id = jsonObject.optString(StringDecoder.decode(""));
                String token = jsonObject.getString(StringDecoder.decode(""));
                // The session is started only when both values are non-empty; otherwise the Token
                // is still built from whatever session was already stored.
                if (!TextUtils.isEmpty(id)) {
                    if (!TextUtils.isEmpty(token)) {
                        session.start(id, token);
                    }
                }
                return toInfo(context, session);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static Token loadInfo(Context context) {
        ensureInitialized(context);
        Token info = toInfo(context, SessionManager.getInstance(context));
        if (info == null) {
            TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return info;
    }

    public static String getRegionCode(Context context) {
        ensureInitialized(context);
        return DeviceInfo.getInstance(context).getModel();
    }

    public static String getUserAgent(Context context) {
        ensureInitialized(context);
        return DeviceInfo.getInstance(context).getBrand();
    }

    private static Token toInfo(Context context, SessionManager session) {
        if (session == null) {
            return null;
        }
        if (session.isIncomplete()) {
            return null;
        }
        return new Token(session.getId(), session.getToken(), session.getTimestamp());
    }

    public static String getSessionId(Context context) {
        ensureInitialized(context);
        // getInstance is called before the static lookup, in the same order as getDeviceId.
        DeviceIdentifier.getInstance();
        return DeviceIdentifier.loadOrCreateSessionId();
    }

    public static synchronized String getInfoId(Context context) {
        String infoId;
        synchronized (IdentityManager.class) {
            Token info = getInfo(context);
            // A missing or empty Token maps to the empty string, so callers never receive null
            // from this method.
            infoId = Token.isEmpty(info) ? "" : info.getValue();
        }
        return infoId;
    }
}

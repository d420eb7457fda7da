/*
 * Delayed background check of the cached utdid value against a server call. run sleeps for
 * UtdidManager.getTimeout() and then calls runScheduledCheck. That returns early when the network
 * is down, a check is already in progress, or UtdidStorage reports no refresh due. Otherwise
 * validateStoredToken decodes the cached value, sends it through TokenClient.fetch and logs
 * whether ResponseVerifier accepts the result. The static volatile checking flag is shared by
 * every instance, so a call that sees it set returns at once.
 */
package com.umeng.ut.ssl;

import android.content.Context;
import android.text.TextUtils;

import encoded.strings.decoder.StringDecoder;

import com.umeng.ut.common.codec.Base64Codec;
import com.umeng.ut.common.codec.StringCodec;
import com.umeng.ut.util.DebugLog;
import com.umeng.ut.core.util.NetworkChecker;
import com.umeng.ut.utdid.ResponseVerifier;
import com.umeng.ut.utdid.UtdidManager;
import com.umeng.ut.utdid.UtdidStorage;

public class StartupTokenCheckTask implements Runnable {
    private Context context;
    private static volatile boolean checking;

    public StartupTokenCheckTask(Context context) {
        this.context = context;
    }


    /**
     * Returns null when nothing is cached; otherwise the value goes through StringCodec.transform
     * and then a Base64 decode. The intermediate form is logged only in debug mode.
     */
    private String loadStoredToken() {
        String token = UtdidManager.getInstance().getCachedUtdid();

        if(TextUtils.isEmpty(token)) {
            return null;
        }

        token = StringCodec.transform(token);

        if (DebugLog.isDebugEnabled()) {
            DebugLog.logInfo("", token);
        }
        return Base64Codec.decode(token);
    }

    /**
     * The decoded cached value is passed as the appkey argument. A null fetch result counts as
     * invalid without calling the verifier.
     */
    private boolean isTokenValid(String appkey) {
        TokenResult result = TokenClient.fetch(StringDecoder.decode(""), appkey, true);

        if (result == null) {
            return false;
        }

        return ResponseVerifier.verify(result);
    }

    private void runScheduledCheck() {
        DebugLog.logTrace();

        if (!NetworkChecker.isAvailable(this.context)) {
            return;
        }

        if (checking) {
            return;
        }

        // The flag is set before the refresh test, so the early return below must clear it again.
        checking = true;


        if (!UtdidStorage.getInstance(context).shouldRefresh()) {
            checking = false;
            return;
        }
        // Any Throwable from validation is swallowed so that the flag is always reset afterwards.
        try {
            this.validateStoredToken();
        } catch (Throwable e) {
        }
        checking = false;
    }

    private void validateStoredToken() {
        DebugLog.logTrace();

        String encodedAppKey = loadStoredToken();

        if (TextUtils.isEmpty(encodedAppKey)) {
            DebugLog.logDebug(StringDecoder.decode(""));
            return;
        }

        if (this.isTokenValid(encodedAppKey)) {
            DebugLog.logDebug("", StringDecoder.decode(""));
        } else {
            DebugLog.logDebug("", StringDecoder.decode(""));
        }
    }

    @Override
    public void run() {
        try {
            try {
                // An interrupted or failed sleep is ignored and the check still runs.
                Thread.sleep(UtdidManager.getTimeout());
            } catch (Exception e) {
            }
            this.runScheduledCheck();
        } catch (Throwable e) {
            DebugLog.logError("", e);
        }
    }
}

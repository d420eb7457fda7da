/*
 * Entry layer used by ActionDispatcher. Each method writes a debug log line. Every method except
 * logEvent then passes its arguments to ConfigSyncManager and returns that call's result
 * unchanged.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.log3.Logger2;

import text.codec.decoder.StringDecoder;

import org.json.JSONObject;

public class CommandFacade {
    /**
     * i arrives as -1 from ActionDispatcher when the caller gave no int extra.
     */
    public static Bundle buildRequest(Context context, int i, JSONObject object) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return ConfigSyncManager.queryInfo(context, i, object);
    }

    public static Bundle buildRequestByName(Context context, String str, JSONObject object) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return ConfigSyncManager.reportInfo(context, str, object);
    }

    public static Bundle buildBundle(Context context, JSONObject object) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return ConfigSyncManager.syncConfig(context, object);
    }

    public static Object queryValue(Context context, String str) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return ConfigSyncManager.reportState(context, str);
    }

    public static void resetSession(Context context) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        // This is the same call that clearSession makes: both refresh with 0, null and false, so
        // the two methods differ only in their log line.
        ConfigSyncManager.refresh(context, 0, null, false);
    }

    public static void logEvent(Context context, long j, String str) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public static Bundle buildResponse(Context context, JSONObject object) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return ConfigSyncManager.updateConfig(context, object);
    }

    public static void clearSession(Context context) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        ConfigSyncManager.refresh(context, 0, null, false);
    }

    public static void updateSession(Context context, long j, String str) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        // Passes on the caller's long and string, whereas resetSession and clearSession pass 0 and
        // null; the last flag is false in every refresh call here.
        ConfigSyncManager.refresh(context, j, str, false);
    }
}

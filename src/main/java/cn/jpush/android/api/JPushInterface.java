/*
 * Static facade: init keeps the application context, starts the core helper and sends the init
 * action to the push action. setTags filters the tags and sends them with a CallBackParams, and
 * clearNotificationById forwards to NotificationHelper. When JPushAction.get returns null, init
 * starts only the core and setTags goes straight to TagAliasAction.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.local.JPushAction;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.operate.TagAliasAction;

/** The push SDK's public entry: start, tags and notifications, handed on to the push action. */
public class JPushInterface {

    /**
     * Result codes passed to TagAliasCallback.gotResult; 0 is not listed, but buildMessage reads
     * result data only when the code is 0.
     */
    public static class ErrorCode {
        public static final int UNKNOWN_ERROR = 6001;
        /**
         * Also the code TagAliasCallbackManager gives requests that expire after 20 s.
         */
        public static final int TIMEOUT = 6002;
        public static final int NULL_TAGANDALIAS = 6003;
        public static final int PUSH_STOPED = 6004;
        public static final int INVOKE_TOO_SOON = 6005;
        public static final int INCORRECT_TIME = 6006;
        public static final int TOO_LONG_TAGALIAS = 6007;
        public static final int TOO_MANY_TAGS = 6008;
        public static final int INVALID_TAGS = 6009;
        public static final int TOO_LONG_TAGS = 6010;
        public static final int TOO_LONG_ALIAS = 6011;
        public static final int INVALID_ALIAS = 6012;
        public static final int ERROR_CODE_SERVER_UNAVAILABLE = 6013;
        public static final int ERROR_CODE_TAG_OPERATORING = 6014;
        public static final int ERROR_CODE_ALIAS_OPERATORING = 6015;
        public static final int ERROR_CODE_PROPERTIES_OPERATORING = 6016;
        public static final int ERROR_CODE_PROPERTY_ERROR = 6017;
        public static final int ERROR_CODE_INVALID_MOBILENUMBER = 6018;
        public static final int ERROR_CODE_TOO_BUSY = 6019;
        public static final int ERROR_CODE_GET_FAILED = 6020;
        public static final int ERROR_CODE_ALIAS_LIMIT = 6021;
        public static final int ERROR_CODE_INVALIDREQ = 6022;
        public static final int ERROR_CODE_BLACKLIST = 6023;
        public static final int ERROR_CODE_INVALIDUSER = 6024;
        public static final int ERROR_CODE_INTERNEL_SERVER_ERROR = 6025;
        public static final int ERROR_CODE_TOO_MANY_TAGS = 6026;
        public static final int ERROR_CODE_APPKEY_NOT_AUTH_TO_SET_PROPERTY = 6027;
    }

    /** Starts the core and the push action (the action router's start action). */
    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held.
        JPushConstants.mApplicationContext = context.getApplicationContext();
        JCoreHelper.init(context);
        JPushAction action = JPushAction.get();
        if (action != null) {
            action.handleAction(context, JPushAction.ACTION_INIT, new Bundle());
        }
    }

    /** Replaces the tags; the result goes to {@code callback}. Invalid tags are dropped; if none is left, INVALID_TAGS. */
    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        Set<String> valid = TagAliasAction.filterValidTags(tags);
        // A null or empty set skips this check. Invalid tags are dropped silently while at least
        // one remains: {"ok","x"}, where only "ok" passes the filter, sends {"ok"}, but {"x"}
        // alone gets INVALID_TAGS.
        if (tags != null && !tags.isEmpty() && valid.isEmpty()) {
            if (callback != null) {
                // Called on the caller's thread, with a null alias and the caller's original tags.
                callback.gotResult(ErrorCode.INVALID_TAGS, null, tags);
            }
            return;
        }
        // Sequence, protoType and action are all 0; protoType 0 is the only type that
        // TagAliasCallbackManager hands to a TagAliasCallback.
        CallBackParams params = new CallBackParams(null, valid, callback, 0, 0, 0);
        JPushAction action = JPushAction.get();
        if (action != null) {
            action.setAliasAndTags(context, null, valid, params);
        } else {
            TagAliasAction.sendTagAliasAction(context, null, valid, params);
        }
    }

    public static void clearNotificationById(Context context, int notificationId) {
        NotificationHelper.cancelNotificationId(context, notificationId);
    }
}

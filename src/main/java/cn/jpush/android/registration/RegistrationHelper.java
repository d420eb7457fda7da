/*
 * Validates a new registration token, then either replies with an already stored registration ID
 * or starts a registration request. To send a request, it builds a JSON body and takes a fresh
 * sequence from PushReporter. It queues the request with the callback in EventQueue under that
 * sequence, then sends the body through PushReporter.reportAsync. Every early result goes to the
 * callback as a PushPayload, and a null callback is allowed.
 */
package cn.jpush.android.registration;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.message2.Callback;
import cn.jpush.android.message2.PushPayload;
import cn.jpush.android.report.Codes;
import cn.jpush.android.report.EventQueue;
import cn.jpush.android.report.PushReporter;
import cn.jpush.android.report.Request2;
import cn.jpush.android.log.LogShortcuts;
import cn.jpush.android.prefs.PrefsHelper;

import strings.encoded.decoder.StringDecoder;

import org.json.JSONObject;

/**
 * <p>处理JPush注册逻辑类，包括上传和检测新token是否合法。</p>
 */
public final class RegistrationHelper {

    /**
     * <p>将新的token注册到JPush；已有注册ID时直接回调该ID。
     *
     * @param context    上下文
     * @param regId      Token
     * @param myCallBack 注册结果
     */
    public static void registerToken(Context context, String regId, Callback myCallBack) {

        // An empty token and a token of any length other than 24 both reply with
        // Codes.INVALID_TOKEN and an empty ID, and nothing is sent.
        if (TextUtils.isEmpty(regId)) {
            LogShortcuts.logErrorAlt(StringDecoder.decode(""), StringDecoder.decode(""));
            if (myCallBack != null) {
                PushPayload pushPayload = new PushPayload(Codes.INVALID_TOKEN, "", StringDecoder.decode(""));
                myCallBack.onResult(pushPayload);
            }

            return;
        }

        if (regId.length() != 24) {
            LogShortcuts.logErrorAlt(StringDecoder.decode(""), StringDecoder.decode("") + regId + StringDecoder.decode(""));
            if (myCallBack != null) {
                PushPayload pushPayload = new PushPayload(Codes.INVALID_TOKEN, "", StringDecoder.decode(""));
                myCallBack.onResult(pushPayload);
            }

            return;
        }

        try {
            String validRegistrationId = PrefsHelper.getStoredValue(context);
            // A non-empty stored value short-circuits registration. The callback gets code 0 with
            // the stored ID, and the new token is neither recorded nor sent.
            if (!TextUtils.isEmpty(validRegistrationId)) {
                LogShortcuts.logWarn(StringDecoder.decode(""), StringDecoder.decode("") + validRegistrationId);
                if (myCallBack != null) {
                    PushPayload pushPayload = new PushPayload(0, validRegistrationId, StringDecoder.decode(""));
                    myCallBack.onResult(pushPayload);
                }
                return;
            }

            // The token is kept in shared static state on PushReporter before the request is
            // built.
            PushReporter.serviceName = regId;

            LogShortcuts.logDebugAlt(StringDecoder.decode(""), StringDecoder.decode("") + regId);
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(StringDecoder.decode(""), regId);

            // The stored flag is read into this request and then reset. As a result, only this
            // request carries a true value; a later request reads it after the reset.
            boolean isImportant = PrefsHelper.getStoredFlag(context);
            jsonObject.put(StringDecoder.decode(""), isImportant);
            PrefsHelper.resetStoredFlag(context);

            // The same sequence number keys the queued request and callback and the async report,
            // which pairs them.
            long sequence = PushReporter.nextSequence();
            Request2 registrationRequest = new Request2(StringDecoder.decode(""), sequence);
            EventQueue.enqueue(registrationRequest, myCallBack);

            PushReporter.reportAsync(context, StringDecoder.decode(""), sequence, jsonObject);
        } catch (Throwable t) {
            // After a failure here the callback is not invoked; the error is only printed.
            t.printStackTrace();
        }
    }

}

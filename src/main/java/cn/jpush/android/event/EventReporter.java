/*
 * Sends push-message events to the core module. reportMessageEvent and reportMessageEventAlt each
 * turn a PushMessage into a JSON summary with buildMessageJson, then hand it with an action name
 * to reportEvent. reportEvent packs both into a Bundle for JCoreManager.onEvent. No state is kept
 * between calls.
 */
package cn.jpush.android.event;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import strings.encoded.decoder.StringDecoder;

import org.json.JSONObject;

public class EventReporter {


    /**
     * The action always goes into the Bundle, and the extra JSON goes in as a string. The Bundle
     * is forwarded with the fixed code 89 unchanged.
     */
    public static void reportEvent(Context context, String action, JSONObject jsonExtra) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + action + StringDecoder.decode("") + jsonExtra);

        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(""), action);

        // When jsonExtra is null its key is left out of the Bundle entirely, so the receiver sees
        // no entry rather than an empty one.
        if (jsonExtra != null) {
            bundle.putString(StringDecoder.decode(""), jsonExtra.toString());
        }
        JCoreManager.onEvent(context, StringDecoder.decode(""), 89, StringDecoder.decode(""), bundle);
    }

    public static void reportMessageEvent(Context context, PushMessage pushMessage) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        JSONObject jsonObject = buildMessageJson(context, pushMessage);

        reportEvent(context, StringDecoder.decode(""), jsonObject);
    }


    /**
     * Builds the same JSON as reportMessageEvent and differs only in the decoded action name
     * passed to reportEvent.
     */
    public static void reportMessageEventAlt(Context context, PushMessage pushMessage) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));

        JSONObject jsonObject = buildMessageJson(context, pushMessage);
        reportEvent(context, StringDecoder.decode(""), jsonObject);
    }

    /**
     * Never throws and never returns null. On any failure it returns whatever fields were written
     * before the failure. A null pushMessage fails at the first line and yields an empty object.
     */
    private static JSONObject buildMessageJson(Context context, PushMessage pushMessage) {
        JSONObject jsonObject = new JSONObject();

        try {
            NotificationMessage notificationMessage =  pushMessage.toNotificationMessage();
            String appkey = notificationMessage.appkey;
            // A missing appkey is filled from JCoreHelper and written back onto the
            // NotificationMessage before it is logged and its fields are read.
            if (TextUtils.isEmpty(appkey)) {
                appkey = JCoreHelper.getAppKey(context);
                notificationMessage.appkey = appkey;
            }
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + notificationMessage);
            // JSONObject.put with a null value removes the key. A message with a null title or
            // deeplink therefore produces JSON without that key.
            jsonObject.put(StringDecoder.decode(""), notificationMessage.msgId);
            jsonObject.put(StringDecoder.decode(""), notificationMessage.notificationTitle);
            jsonObject.put(StringDecoder.decode(""), notificationMessage.notificationContent);
            jsonObject.put(StringDecoder.decode(""), pushMessage.msgIndex);//当前消息的下标
            jsonObject.put(StringDecoder.decode(""), notificationMessage.deeplink);//深度链接
            // Extras must parse as a JSON object. If they do, two values are copied, with "" when
            // a key is absent. If they don't, the error is ignored and the fields from the lines
            // above stay.
            if (null != notificationMessage.notificationExtras) {
                try {
                    JSONObject jsonObject1 = new JSONObject(notificationMessage.notificationExtras);
                    jsonObject.put(StringDecoder.decode(""), jsonObject1.optString(StringDecoder.decode(""), ""));
                    jsonObject.put(StringDecoder.decode(""), jsonObject1.optString(StringDecoder.decode(""), ""));
                } catch (Throwable throwable) {

                }
            }
        } catch (Throwable t) {
            Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""), t);
        }
        return jsonObject;
    }
}

/*
 * Every outgoing event is packed into an Intent, the message object as the push.message extra and
 * the event kind as the action, and passed to send, which either calls the in-process receiver
 * directly or broadcasts an explicit intent to the declared receiver class. onReceive then unpacks
 * the intent and picks the receiver callback, so both paths end in the same dispatch code.
 */
package cn.jpush.android.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.Serializable;

import cn.jpush.android.aa.TagAliasCallbackManager;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.service.JPushMessageReceiver;

/** Hands messages, notification events and tag/alias results on to the app's message receiver. */
public class ReceiverHelper {

    public static final String ACTION_NOTIFICATION_OPENED = "push.notification.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "push.notification.DISMISSED";
    public static final String ACTION_MULTI_ACTION = "push.notification.MULTI_ACTION";
    private static final String EXTRA_MESSAGE = "push.message";
    private static final ReceiverHelper INSTANCE = new ReceiverHelper();

    public static ReceiverHelper getInstance() {
        return INSTANCE;
    }

    public static void onNotificationMessage(Context context, NotificationMessage message, String action) {
        send(context, new Intent(action).putExtra(EXTRA_MESSAGE, message));
    }

    public static void onMessage(Context context, CustomMessage message) {
        // No action is set; onReceive tells a custom message by the extra's type alone.
        send(context, new Intent().putExtra(EXTRA_MESSAGE, message));
    }

    public static void onMultiAction(Context context, Intent data) {
        // Copies the incoming intent, extras included, and overrides only its action.
        send(context, new Intent(data).setAction(ACTION_MULTI_ACTION));
    }

    public static void dispatch(JPushMessageReceiver receiver, Context context, Intent intent) {
        getInstance().onReceive(context, receiver, intent);
    }

    private static void send(Context context, Intent intent) {
        String receiverClass = JPushConstants.getMessageReceiverClass(context);
        // With no receiver class declared the event is dropped after a warning; neither path runs.
        if (TextUtils.isEmpty(receiverClass)) {
            Logger.w("ReceiverHelper", "no message receiver declared");
            return;
        }
        intent.setClassName(context, receiverClass);
        JPushMessageReceiver receiver = JPushConstants.getPushMessageReceiver(context);
        // A receiver instance is called synchronously on this thread; without one, the explicit
        // broadcast reaches the declared class.
        if (receiver != null) {
            dispatch(receiver, context, intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    public void onReceive(Context context, JPushMessageReceiver receiver, Intent intent) {
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        String action = intent.getAction();
        // The extra is checked before the action, so an intent carrying a message extra goes to a
        // message branch even if its action is MULTI_ACTION.
        if (message instanceof CustomMessage) {
            receiver.onMessage(context, (CustomMessage) message);
        } else if (message instanceof NotificationMessage) {
            NotificationMessage notification = (NotificationMessage) message;
            if (ACTION_NOTIFICATION_OPENED.equals(action)) {
                receiver.onNotifyMessageOpened(context, notification);
            } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
                receiver.onNotifyMessageDismiss(context, notification);
            } else {
                // Any other action, including null, counts as arrival.
                receiver.onNotifyMessageArrived(context, notification);
            }
        } else if (ACTION_MULTI_ACTION.equals(action)) {
            receiver.onMultiActionClicked(context, intent);
        } else {
            // Anything left is treated as a tag/alias result; a null from buildMessage is ignored.
            JPushMessage result = TagAliasCallbackManager.getInstance().buildMessage(context, intent);
            if (result != null) {
                receiver.onTagOperatorResult(context, result);
            }
        }
    }
}

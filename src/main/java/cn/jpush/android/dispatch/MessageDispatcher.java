/*
 * Routes push messages toward in-app display. dispatch shows a message at once on a background
 * executor when the app is in the foreground, and otherwise caches it; refresh later fetches one
 * cached message and shows it the same way. sendMessage turns a message into JSON inside a Bundle
 * and posts it, sometimes delayed, to a lazily built main-looper Handler. That Handler parses the
 * JSON back and picks an InAppManager call by the message code. The single shared instance owns
 * that Handler, so every post, check and removal goes to one queue.
 */
package cn.jpush.android.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.inapp.InAppManager;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.popup.PopupConfigCache;
import cn.jpush.android.storage.MessageCache;
import cn.jpush.android.util.AppUtils;

import textguard.runtime.decoder.StringDecoder;

/**
 * 消息分发器。
 */
public class MessageDispatcher {

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile MessageDispatcher instance = null;

    /**
     * Stays null until the first sendMessage call, then getHandler builds it under the instance
     * lock.
     */
    private MessageHandler handler;

    public static MessageDispatcher getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }

        return instance;
    }

    private Handler getHandler() {
        // Locking on the dispatcher keeps concurrent callers from building two handlers, which
        // would split queued messages across queues and defeat the hasMessages/removeMessages step
        // in sendMessage.
        synchronized (MessageDispatcher.this) {
            if (handler == null) {
                try {
                    handler = new MessageHandler(Looper.getMainLooper());
                } catch (Throwable throwable) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
                    try {
                        handler = new MessageHandler(Looper.getMainLooper());
                    } catch (Throwable ignore) {

                    }
                }
            }
            return handler;
        }
    }

    /**
     * 刷新缓存消息。
     *
     * @param context Context 用于获取缓存消息
     */
    public void refresh(Context context) {
        // Nothing is cached (count zero or less), so pollMessage is never reached.
        if (MessageCache.getCachedCount(context) <= 0) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        // At most one message is fetched per call, so several cached messages need several refresh
        // calls.
        PushMessage pushMessage = MessageCache.pollMessage(context);
        if (pushMessage != null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            // The show work runs on the executor, not on the caller's thread.
            JCoreHelper.majorExecutor(context, StringDecoder.decode(""), new InAppManager.ShowTask(context, pushMessage));
        }
    }

    /**
     * 将消息派发到目标 。
     *
     * @param context 上下文
     * @param message 消息
     */
    public void dispatch(Context context, PushMessage message) {
        // The foreground state decides between showing now and storing the message for a later
        // refresh.
        if (AppUtils.isInForeground(context)) {
            JCoreHelper.majorExecutor(context, StringDecoder.decode(""), new InAppManager.ShowTask(context, message));
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            MessageCache.addMessage(context, message);
        }
    }


    /**
     * 通过 Handler 调度消息。
     *
     * @param context 上下文
     * @param message 消息
     * @param action  操作
     */
    public void scheduleMessage(Context context, PushMessage message, int action) {
        // The int action becomes the Message what-code that MessageHandler switches on (1001 to
        // 1004).
        sendMessage(context, message, action);
    }

    /**
     * 发送操作。
     *
     * @param context 上下文
     * @param message 消息
     * @param action  操作
     */
    public void sendAction(Context context, PushMessage message, String action) {
        // No Intent is passed along with the event.
        NotificationHelper.sendNotificationEvent(context, action, message, (Intent) null);
    }

    /**
     * 调用操作。
     *
     * @param context 上下文
     * @param action  操作
     */
    public void invokeAction(Context context, String action) {
        InAppManager.getInstance().dispatchTags(context, action);
    }
    
    /**
     * 交由消息处理器处理消息。
     *
     * @param context Context
     * @param message PushMessage
     */
    public void persist(Context context, PushMessage message) {
        if (context == null || message == null) {
            return;
        }
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        // The fully qualified name is needed because the simple name would resolve to this class.
        cn.jpush.android.message.MessageDispatcher.handleMessage(context, message);
    }

    public void sendMessage(Context context, PushMessage message, int action) {
        try {
            // A new 1002 or 1003 request first cancels any 1002 still waiting in the queue, so
            // after a 1002 call only the newest delayed in-activity show is pending.
            if ((action == 1003 || action == 1002) && getHandler().hasMessages(1002)) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                getHandler().removeMessages(1002);
            }
            long delayMs = 0;
            // inAppRetry is read as seconds and multiplied by 1000 below; a null message gives
            // zero.
            long delaySec = message == null ? 0L : message.inAppRetry;
            if (action == 1002) {
                // Only 1002 is delayed. For example, inAppRetry 5 passes 5000 ms and whatever
                // getRemainingDelay returns becomes the delay. Every other action posts with zero
                // delay.
                delayMs = PopupConfigCache.getRemainingDelay(context, delaySec * 1000);
            }

            Bundle bundle = new Bundle();
            // The message travels as a JSON string. A null message is stored as an empty string,
            // which handleMessage treats as no message.
            bundle.putString(StringDecoder.decode(""), message != null ? message.toJsonString() : "");
            Message message1 = new Message();
            message1.what = action;
            // arg1 holds the delay cast to int; handleMessage does not read it.
            message1.arg1 = (int) delayMs;
            message1.setData(bundle);
            getHandler().sendMessageDelayed(message1, delayMs);
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + delayMs + StringDecoder.decode("") + action);
        } catch (Throwable ignore) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + ignore.getMessage());
        }
    }

    public void runService(Context context, PushMessage message, String action) {
        String payload;
        // With a null context nothing is sent.
        if (context != null) {
            Bundle bundle = new Bundle();
            payload = message != null ? message.toJsonString() : "";
            // The same JSON-string convention as sendMessage is used, so a null message becomes an
            // empty string.
            bundle.putString(StringDecoder.decode(""), payload);
            JCoreHelper.runActionWithService(context, StringDecoder.decode(""), action, bundle);
        }
    }

    /**
     * 在主线程处理延时消息的 Handler。
     */
    public static class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This runs on the main thread, because the handler is always built on the main
            // looper.
            try {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + msg.what);
                PushMessage message = null;
                Bundle bundle1 = msg.getData();
                if (bundle1 != null) {
                    String messageStr = bundle1.getString(StringDecoder.decode(""));
                    if (!TextUtils.isEmpty(messageStr)) {
                        // The message stays null when there is no bundle or the string is empty,
                        // and that null is passed on for codes 1001, 1002 and 1004.
                        message = PushMessage.fromJson(messageStr);
                    }
                }
                // The stored application context is used, because the posted Message carries no
                // Context.
                Context context = JPushConstants.mApplicationContext;
                // Codes other than 1001 to 1004 fall through with no action.
                switch (msg.what) {
                    case 1001:
                        InAppManager.getInstance().show(context, message);
                        break;
                    case 1002:
                        InAppManager.getInstance().showInActivity(context, message);
                        break;
                    case 1003:
                        // 1003 ignores any message payload and only clears pending in-app work.
                        InAppManager.getInstance().clearPending(context);
                        break;
                    case 1004:
                        InAppManager.getInstance().onMessageTapped(context, message);
                        break;
                }
            } catch (Throwable ignore) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + ignore.getMessage());
            }
        }
    }
}

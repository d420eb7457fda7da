/*
 * Decides what opening a notification does. If the app has registered a push message receiver, the
 * event goes there as a notification-opened broadcast; otherwise open starts an activity itself.
 * open prefers the message's deep link and falls back to the app's launch activity. One shared
 * instance is used through getInstance.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReceiverHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.message.PushMessage;

/** What opening a notification does: tells the app's message receiver, or opens the deep link or the app. */
public class OpenEventDispatcher {

    private static final OpenEventDispatcher INSTANCE = new OpenEventDispatcher();

    public static OpenEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        JPushConstants.getAppContext(context);
    }

    /** A notification intent without a message: opens the app. */
    public void handleIntent(Context context, Intent intent) {
        // Passing null makes open skip the deep link and go straight to the launch intent.
        open(context, null);
    }

    public void handleOpened(Context context, PushMessage message, Intent intent) {
        // message must be non-null on the receiver path, since it is converted with
        // toNotificationMessage.
        if (JPushConstants.getPushMessageReceiver(context) != null) {
            ReceiverHelper.onNotificationMessage(context, message.toNotificationMessage(),
                    ReceiverHelper.ACTION_NOTIFICATION_OPENED);
        } else {
            open(context, message);
        }
    }

    private void open(Context context, PushMessage message) {
        try {
            Intent intent = null;
            // The deep link is used only when it is non-empty and AppUtils.canHandleAction accepts
            // it for targetPackage; otherwise intent stays null and the launch intent is tried.
            if (message != null && !TextUtils.isEmpty(message.deeplink)
                    && AppUtils.canHandleAction(context, message.targetPackage, message.deeplink)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.deeplink));
            }
            if (intent == null) {
                // This can be null when the package has no launch activity, and then nothing is
                // started.
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
            if (intent != null) {
                // The context may not be an activity, and starting an activity from a non-activity
                // context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable t) {
            // Any failure, such as a malformed link or no matching activity, is logged as a
            // warning and not thrown to the caller.
            Logger.w("OpenEventDispatcher", "open: " + t);
        }
    }
}

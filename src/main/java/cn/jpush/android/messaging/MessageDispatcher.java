/*
 * Turns an incoming packet id and payload into a PushMessage and routes it by delivering reason.
 * handleMessage is the entry point. It rejects a null context, an empty packet id, a null parse
 * result or a message with no msgId. It then stamps the caller's platform and notification id onto
 * the message. The private helpers read those stamped fields to show the message or to send an
 * event and a report, so the stamping must come before the switch.
 */
package cn.jpush.android.messaging;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.channel.NotificationRecords;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;

import encrypted.strings.codec.StringDecoder;

import java.util.LinkedList;
import java.util.List;

public class MessageDispatcher {
    public static int sequence = 0;

    /**
     * Delegates parsing to PushMessage.parseMessage; handleMessage treats a null result as a
     * failed parse and stops there.
     */
    public static PushMessage loadMessage(Context context, String packetId, String payload) {

        PushMessage notification = PushMessage.parseMessage(context, packetId, payload);
        return notification;
    }

    private static void launchActivity(Context context, PushMessage info) {
        Intent launchIntent;
        // A richType of 2 selects the pop-up window intent; every other value uses the push
        // activity intent.
        if (2 == info.richType) {
            launchIntent = NotificationHelper.createPopWinIntent(context,
                    StringDecoder.decode(""),
                    info);
        } else {
            launchIntent = NotificationHelper.createPushActivityIntent(context,
                    StringDecoder.decode(""),
                    info);
        }
        // Either intent builder may return null, in which case nothing is launched.
        if (null != launchIntent) {
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.getApplicationContext().startActivity(launchIntent);
        }

    }

    private static void reportDisplayed(Context context, PushMessage info, String packetId, int localNotificationId) {
        Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), info, (Intent) null);
        // Reports the message id, packet id and stamped platform with code 1018.
        ReportHelper.report(info.msgId, packetId, info.platform, 1018, context);
    }


    /**
     * deliveringReason 0 handles the notification, 1 reports it as displayed, 2 reports it as clicked.
     */
    public static void handleMessage(
            Context context, String packetId, String payload, int notificationId, byte plat, int deliveringReason) {
        if (context == null) {
            Logger.ww(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(packetId)) {
            Logger.ww(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + packetId);

        PushMessage info = loadMessage(context, packetId, payload);

        Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + info);

        if (info == null) {
            Logger.ww(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(info.msgId)) {
            Logger.ww(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        // Stamped only after every rejection check, so the helpers below see the caller's platform
        // and notification id.
        info.platform = plat;

        info.notifyId = notificationId;

        // Any reason other than 0, 1 or 2 falls to default and does nothing after parsing.
        switch (deliveringReason) {
            case 0:
                handleNotification(context, info, packetId, notificationId);

                // The single msgId is wrapped in a list because saveCancelled takes a batch; it is
                // recorded after the notification has been handled.
                List<String> ids = new LinkedList<>();
                ids.add(info.msgId);

                NotificationRecords.saveCancelled(context, ids);
                break;
            case 1:
                reportDisplayed(context, info, packetId, notificationId);
                break;
            case 2:
                reportClicked(context, info, packetId, notificationId);
                break;
            default:
                break;
        }
    }

    private static void reportClicked(Context context, PushMessage info, String packetId, int localNotificationId) {
        Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        // Sets notifyId again from the argument, which handleMessage passes as the same value it
        // already stamped.
        info.notifyId = localNotificationId;
        NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), info, (Intent) null);
        // Same report as the displayed path but with code 1060.
        ReportHelper.report(info.msgId, packetId, info.platform, 1060, context);
    }

    private static void handleNotification(Context context, PushMessage info, String packetId, int localNotificationId) {
        Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        // Plain messages become a notification event; rich messages launch an activity only when
        // the stamped platform is 8, and otherwise nothing is shown.
        if (!info.isRichPush) {
            NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), info, (Intent) null);
        } else {
            if (info.platform == 8) {
                launchActivity(context, info);
            }
        }
    }
}

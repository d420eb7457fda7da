/*
 * Base class of the app's receiver. onReceive is final and hands each broadcast to JPushAction
 * when one loads, else to ReceiverHelper. The other methods are hooks with default results that
 * the app overrides.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.helper.ReceiverHelper;
import cn.jpush.android.local.JPushAction;

/** The base of the app's push message receiver: the SDK calls these, the app overrides them. */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * final, so a subclass cannot bypass the dispatch and overrides the hooks instead.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        JPushAction action = JPushAction.get();
        if (action != null) {
            // Passes this receiver along with the intent.
            action.onJPushMessageReceive(context, this, intent);
        } else {
            ReceiverHelper.getInstance().onReceive(context.getApplicationContext(), this, intent);
        }
    }

    /**
     * The default gives no custom notification object.
     */
    public Notification getNotification(Context context, NotificationMessage message) {
        return null;
    }

    public boolean isNeedShowNotification(Context context, NotificationMessage message, String process) {
        // The default allows showing for every message and process.
        return true;
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }
}

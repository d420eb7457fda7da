/*
 * Implementations build the Notification posted for a given message and expose one
 * developer-supplied string, developerArg0.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

/** A developer-supplied builder for the notification of a message. */
public interface PushNotificationBuilder {
    Notification buildNotification(Context context, NotificationMessage message);

    String getDeveloperArg0();
}

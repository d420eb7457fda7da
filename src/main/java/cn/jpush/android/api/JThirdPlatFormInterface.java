/*
 * Sets what every vendor push plugin must supply: a check whether it runs on this device,
 * registration with its vendor service, its token, the byte that tags its messages, and hooks to
 * clear notifications or stop and resume the channel.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.channel.NotificationHelper;

/**
 * A vendor push plugin: ThirdPushManager loads each one by name and drives it.
 */
public abstract class JThirdPlatFormInterface {

    public abstract void init(Context context);

    public abstract boolean isSupport(Context context);

    public abstract void register(Context context, Bundle bundle);

    public abstract String getToken(Context context);

    public abstract byte getRomType(Context context);

    public abstract boolean isNeedClearToken(Context context);

    public abstract void clearNotification(Context context, int id);

    public abstract void clearAllNotification(Context context);

    public abstract void resumePush(Context context);

    public abstract void stopPush(Context context);

    /** The vendor's notification id of a message: as for the push API's own notifications, from the message id. */
    public static int getNofiticationID(String msgId, byte romType) {
        // Static, so it needs no plugin instance; the result is just NotificationHelper.stringToId
        // of this pair.
        return NotificationHelper.stringToId(msgId, romType);
    }
}

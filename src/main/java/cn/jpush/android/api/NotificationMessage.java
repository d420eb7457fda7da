/*
 * Carries every detail of one notification in public mutable fields that the delivery code fills
 * directly; being Serializable, it travels as an Intent extra to the app's message receiver, as
 * ReceiverHelper sends it.
 */
package cn.jpush.android.api;

import java.io.Serializable;
import java.util.ArrayList;

/** A notification as the app's message receiver sees it. */
public class NotificationMessage implements Serializable {
    public String appkey;
    public String msgId;
    public String appId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
    public int notificationId;
    public int notificationAlertType;
    public String notificationBigPicPath;
    public String notificationBigText;
    public int notificationBuilderId;
    public String notificationCategory;
    public String notificationInbox;
    public String notificationLargeIcon;
    public String notificationSmallIcon;
    public String notificationNormalSmallIcon;
    public int notificationPriority;
    public int notificationStyle;
    public int notificationType;
    public String notificationChannelId;
    public String developerArg0;
    /**
     * isRichPush and richType are set independently; nothing here keeps the two consistent.
     */
    public boolean isRichPush;
    public int richType;
    public String _webPagePath;
    /**
     * Declared as ArrayList, a Serializable class, so serializing the whole message also carries
     * this list.
     */
    public ArrayList<String> showResourceList;
    public byte platform;
    public String deeplink;
    public int failedAction;
    public String failedLink;
    public String targetPkgName;
    public String displayForeground;
    public String sspWxAppId;
    public String sspWmOriginId;
    public int sspWmType;
    public boolean isWmDeepLink;
    public String inAppMsgTitle;
    public String inAppMsgContentBody;
    public int inAppMsgType;
    public int inAppMsgShowType;
    public int inAppMsgShowPos;
    public int inAppType;

}

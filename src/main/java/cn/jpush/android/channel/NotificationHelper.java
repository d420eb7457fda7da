/*
 * Turns incoming PushMessage objects into posted Android notifications and handles what follows:
 * delayed or expiring display, launcher badges, cancellation, and callbacks to the app's message
 * receiver. dispatchNotification hands a message to DispatchTask on the major executor. Its doWork
 * checks the start and end time window, then either calls handleDispatch at once or queues a
 * NotiScheduleManager item. handleDispatch resolves the big picture and either calls
 * showNotification directly or first downloads rich HTML, which then calls showNotification
 * itself. showNotification loads icons, builds the Notification, attaches intents and posts it,
 * recording the id in the shared BadgeQueue that the cancel methods drain.
 */
package cn.jpush.android.channel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.api.PushNotificationBuilder;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.event.EventReporter;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReceiverHelper;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.net.HttpFetcher;
import cn.jpush.android.service.JNotifyActivity;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.jpush.android.ui.PopWinActivity;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.DateUtils;
import cn.jpush.android.util.ExceptionReportingTask;
import cn.jpush.android.util.FileUtils;

import text.decoder.runtime.StringDecoder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Records a posted id and enforces the configured cap on tracked notifications. An id already
     * in BadgeQueue is not offered again, so reposting under the same notify id does not grow the
     * queue. When the size then exceeds the max count, exactly one id is polled and cancelled. For
     * example, with a max of 5 and five tracked ids, a sixth id makes the size 6, so the id
     * returned by poll is cancelled and the size goes back to 5.
     */
    public static void trimBadgeQueue(Context context, int notificationId) {
        if (!BadgeQueue.contains(notificationId)) {
            BadgeQueue.offer(notificationId);
        }
        int maxCount = CacheUtils.getNotificationMaxCount(context);
        Logger.d(StringDecoder.decode(""),
                StringDecoder.decode("") + BadgeQueue.size() + StringDecoder.decode("") + maxCount);
        if (BadgeQueue.size() > maxCount) {
            int oldestId = BadgeQueue.poll();
            // A polled id of 0 is never passed to the cancel call, so it is only dropped from the
            // queue.
            if (oldestId != 0) {
                cancelNotificationId(context, oldestId);
            }
        }
    }



    /**
     * Recomputes the id through computeFlags, the same derivation showNotification uses when
     * posting. A message with the same notifyTag, or the same msgId when it has no tag, therefore
     * cancels the notification it produced. A null message is ignored.
     */
    public static void cancelNotification(Context context, PushMessage notificationMessage) {
        if (notificationMessage != null) {
            cancelNotificationId(context, computeFlags(notificationMessage));
        }
    }


    /**
     * Cancels up to count ids taken from BadgeQueue; zero or a negative count does nothing. A
     * polled 0 is skipped but still uses up one of the count iterations, so fewer than count
     * notifications may be cancelled.
     */
    public static void cancelNotifications(Context context, int count) {
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Integer id = BadgeQueue.poll();
            if (id == 0) {
                continue;
            }
            cancelNotificationId(context, id);
        }
    }

    /**
     * Any failure of the system cancel, such as a missing service, is logged and swallowed, so the
     * loops in the drain and trim methods keep going after a bad id.
     */
    public static void cancelNotificationId(Context context, int notificationId) {
        try {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + notificationId);
            ((NotificationManager) context.getSystemService(StringDecoder.decode(""))).cancel(notificationId);
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
    }


    /**
     * Returns false without launching anything when the SDK is banned. Otherwise it returns true
     * only if startActivity did not throw, which says nothing about whether the user changed a
     * setting. FLAG_ACTIVITY_NEW_TASK is set because the context may be an Application or Service
     * rather than an Activity.
     */
    public static boolean openNotificationSettings(Context context) {
        try {
            if (JCoreHelper.checkSdkBanned(context)) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            // On API 26 and up, and again on API 21 to 25, the package name and uid are added
            // under keys chosen per API level. Below API 21 only the action is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(StringDecoder.decode(""), context.getPackageName());
                intent.putExtra(StringDecoder.decode(""), context.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra(StringDecoder.decode(""), context.getPackageName());
                intent.putExtra(StringDecoder.decode(""), context.getApplicationInfo().uid);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * Opens a screen for this package by putting its name into a Uri built with Uri.fromParts. It
     * returns true when startActivity does not throw, and false on any exception.
     */
    public static boolean openAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            intent.setData(Uri.fromParts(StringDecoder.decode(""), context.getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * Tells the app's receiver about the notification switch only when it has changed since the
     * last report, unless force is set. Only a status of 1 counts as enabled, so both 0 and the
     * unknown value -1 compare as disabled. The first call after process start always reports,
     * because the cache starts out null. The status argument is passed through unchanged and does
     * not affect the comparison.
     */
    public static void onNotificationSettingChanged(Context context, int status, boolean force) {
        try {
            // 获取当前的推送开关状态
            boolean notificationEnabled = NotificationHelper.getNotificationStatus(context) == 1;
            Logger.d(StringDecoder.decode(""),
                StringDecoder.decode("") + notificationEnabled + StringDecoder.decode("")
                    + NotificationHelper.notificationsEnabledCache + StringDecoder.decode("")
                    + status + StringDecoder.decode("") + force);
            // 当前的推送开关状态与本地缓存中一致，并且非强制广播则直接返回
            if (NotificationHelper.notificationsEnabledCache != null
                && notificationEnabled == NotificationHelper.notificationsEnabledCache.booleanValue()
                && !force) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            // The cache is updated before delivery. A delivery that fails below still counts as
            // reported, so a later unforced call with the same state is suppressed.
            NotificationHelper.notificationsEnabledCache = notificationEnabled;
            // 获取开发者注册的消息接收器
            JPushMessageReceiver messageReceiver = JPushConstants.getPushMessageReceiver(context);
            if (messageReceiver != null) {
                messageReceiver.onNotificationSettingsCheck(context, NotificationHelper.notificationsEnabledCache, status);
            } else {
                try {
                    // Without a registered receiver instance, the broadcast goes explicitly to the
                    // receiver class name. A null or unknown class name makes Class.forName throw,
                    // and the inner catch logs it, so nothing is delivered, but the statistics
                    // call after it still runs.
                    Intent intent = new Intent(context, Class.forName(JPushConstants.getMessageReceiverClass(context)));
                    intent.setAction(StringDecoder.decode(""));
                    intent.putExtra(StringDecoder.decode(""), NotificationHelper.notificationsEnabledCache);
                    intent.putExtra(StringDecoder.decode(""), status);
                    context.sendBroadcast(intent);
                } catch (Throwable e) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e);
                }
            }
            cn.jpush.android.z.ApiStatistics.getInstance().record(context, StringDecoder.decode(""));
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
    }

    /**
     * Cancels queued ids one at a time until poll yields 0. A 0 returned partway through therefore
     * ends the drain, and any ids still queued behind it are left alone.
     */
    public static void drainNotificationQueue(Context context) {
        while (true) {
            Integer id = BadgeQueue.poll();
            if (id == 0) return;
            cancelNotificationId(context, id);
        }
    }

    /**
     * Last notification-enabled state reported to the app, or null before the first report. Being
     * a static field, it lives only for the process, so every new process reports once again.
     */
    private static Boolean notificationsEnabledCache = null;

    public static void sendActionBroadcast(Context context, int errorCode, int triggerLevel, String description) {
        sendActionBroadcastWithExtras(context, errorCode, triggerLevel, description, null);
    }


    /**
     * Sends an error or status action to the app's receiver class and does nothing when no
     * receiver class name is configured. The error code, trigger level and description are put
     * first. Extras merged afterwards with putExtras replace any of them that share a key. A
     * registered receiver instance gets the intent directly through ReceiverHelper, so no system
     * broadcast happens in that case. Failures are logged, not thrown.
     */
    public static void sendActionBroadcastWithExtras(Context context, int errorCode, int triggerLevel, String description, Bundle extras) {
        try {
            String receiverClassName = JPushConstants.getMessageReceiverClass(context);
            if (!TextUtils.isEmpty(receiverClassName)) {
                Intent intent = new Intent();
                intent.setClassName(context, receiverClassName);
                intent.setAction(AppUtils.buildPackagePath(context, StringDecoder.decode("")));
                intent.putExtra(StringDecoder.decode(""), errorCode);
                intent.putExtra(StringDecoder.decode(""), triggerLevel);
                intent.putExtra(StringDecoder.decode(""), description);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // 如果开发者注册了自己的消息接收器则直接投递，否则发送广播
                if (JPushConstants.getPushMessageReceiver(context) != null) {
                    ReceiverHelper.dispatch(JPushConstants.getPushMessageReceiver(context), context, intent);
                } else {
                    context.sendBroadcast(intent);
                }
            }
        } catch (Throwable throwable) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        }
    }

    /**
     * The message must not be null. A message with a nonzero richFlag stops here and is neither
     * shown nor scheduled. Any other message goes to DispatchTask on the major executor, so this
     * returns before the time-window checks and before anything is posted.
     */
    public static void dispatchNotification(Context context, PushMessage notificationMessage) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + notificationMessage);

        if (notificationMessage.richFlag != 0) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + notificationMessage.richFlag);
            return;
        }

        JCoreHelper.majorExecutor(context, StringDecoder.decode(""), new DispatchTask(context, notificationMessage));
    }

    /**
     * resolveBigPicture always clears bigPicPath first, so after this only a style-3 message can
     * carry a usable local picture path.
     */
    public static void prepareNotification(Context context, PushMessage notificationMessage) {
        resolveBigPicture(context, notificationMessage);
    }

    public static void showNotification(Context context, PushMessage message) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        JCoreHelper.triggerSceneCheck(context);
        // Becomes true only once the built-in builder path is chosen. From then on, any exception
        // caught below also sends error 1000 to the app through sendActionBroadcast. Earlier
        // failures only report 1080.
        boolean nativeNotificationFailed = false;
        try {
            // A message with empty content is never posted. An event is sent to the receiver and
            // the method returns before any receiver veto or icon work.
            if (TextUtils.isEmpty(message.content)) {
                sendNotificationEvent(context, StringDecoder.decode(""), message, null);
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            // 开发者注册的消息接收器中，是否应该终止当前通知的展示
            String receiverClassName = JPushConstants.getMessageReceiverClass(context);
            NotificationMessage jpushMessage = message.toNotificationMessage();
            // shouldSkipNotification sends its own event and report code when it vetoes, so this
            // only needs to return.
            if (shouldSkipNotification(context, receiverClassName, message, jpushMessage)) {
                return;
            }

            // 加载小图标
            String iconRef = !TextUtils.isEmpty(message.hint) ? message.smallIcon : message.normalSmallIcon;
            IconResult smallIconResult = loadLargeIcon(JPushConstants.mApplicationContext, message.hint, message.targetPackage, iconRef, message.msgId, message.deeplink);
            if (smallIconResult.getErrorCode() != 0) {
                ReportHelper.report(message.msgId, smallIconResult.getErrorCode(), context);
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            // 加载大图标
            IconResult largeIconResult = new IconResult();
            // The large icon is optional and limited to 1024 * 300 = 307200 bytes. When loading
            // fails, its result is replaced by a fresh IconResult, so the error code cannot abort
            // the notification.
            if (!TextUtils.isEmpty(message.largeIcon)) {
                largeIconResult = loadIconResult(JPushConstants.mApplicationContext, message.largeIcon, 1024 * 300);
                if (largeIconResult.getErrorCode() != 0) {
                    largeIconResult = new IconResult();
                }
            }

            // 委托开发者生成自定义通知
            Notification notification = null;
            // The first choice is a Notification built by a new instance of the receiver class,
            // not by the registered receiver object. Any exception, including a class without a
            // public no-argument constructor, is logged, and the code moves on to the next source.
            try {
                if (!TextUtils.isEmpty(receiverClassName)) {
                    JPushMessageReceiver receiver1 = (JPushMessageReceiver) Class.forName(receiverClassName).newInstance();
                    notification = receiver1.getNotification(context, jpushMessage);
                }
            } catch (Throwable t) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            }

            // 委托开发者自定义通知生成器
            String developerArg = "";
            // The second choice is a builder made by reflection. Its developer argument is kept
            // and stored on the message so it travels in the intents' JSON.
            if (notification == null) {
                PushNotificationBuilder builder = instantiateBuilder(context, jpushMessage);
                if (builder != null) {
                    notification = builder.buildNotification(context, jpushMessage);
                    developerArg = builder.getDeveloperArg0();
                }
            }

            // 使用框架内置逻辑生成最终通知对象
            if (notification == null) {
                nativeNotificationFailed = true;
                notification = createNotification(context, message, smallIconResult, largeIconResult);
            }

            // 打开「推送详情页面」的 Intent 与 PendingIntent
            int notifyId = NotificationHelper.computeFlags(message);
            message.notifyId = notifyId;
            message.developerArg = developerArg;
            // A rich push with richType 2 opens PopWinActivity, any other rich push opens
            // PushActivity, and a plain push opens JNotifyActivity. The delete intent below always
            // targets JNotifyActivity, whatever the tap target is.
            Intent intent = message.isRichPush
                ? (2 == message.richType
                ? createPopWinIntent(context, StringDecoder.decode(""), message)
                : createPushActivityIntent(context, StringDecoder.decode(""), message))
                : createNotifyActivityIntent(context, StringDecoder.decode(""), message);
            // The request codes come from the current time truncated to int, with the delete
            // intent using that value plus one. The two PendingIntents therefore never share a
            // request code, and notifications posted at different milliseconds do not replace each
            // other's intents. FLAG_ONE_SHOT lets each be fired only once.
            notification.contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Intent dismissIntent = NotificationHelper.createNotifyActivityIntent(context, StringDecoder.decode(""), message);
            notification.deleteIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() + 1), dismissIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Type 1 messages are forced to mode 1 before the flags are computed, so they always
            // auto-cancel.
            if (message.type == 1) {
                message.mode = 1;
            }
            // The mode's flag is OR-ed with 1, the value of FLAG_SHOW_LIGHTS. Mode 1 gives
            // FLAG_AUTO_CANCEL (16) | 1 = 17, mode 2 gives FLAG_NO_CLEAR (32) | 1 = 33, and any
            // other mode gives just 1.
            notification.flags = NotificationHelper.toNotificationFlag(message.mode) | 1;

            // 通知免打扰功能
            if (isInQuietHours(context)) {
                notification.defaults = 0;
            }

            // 展示通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
            if (notificationManager != null) {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + notifyId + StringDecoder.decode("") + message.msgId + StringDecoder.decode("") + message.notifyTag);
                // The badge is updated before notify because one vendor branch writes the count
                // into this Notification object by reflection, which only takes effect if done
                // before posting.
                updateBadge(context, message.extraId, notification);
                notificationManager.notify(notifyId, notification);
                // Only logs whether the id is now among the active notifications; the result does
                // not change what happens next.
                NotificationHelper.isNotificationActive(context, notifyId);
            } else {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            // Type 1 messages are not added to BadgeQueue and report nothing here. Platform 0
            // messages are tracked and capped, report 1036 only when the switch reads exactly 0
            // (not the unknown -1), and then always report 1018. Other platforms are only logged.
            if (message.type == 1) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            } else if (message.platform == 0) {
                NotificationHelper.trimBadgeQueue(context, notifyId);
                if (NotificationHelper.getNotificationStatus(context) == 0) {
                    ReportHelper.report(message.msgId, 1036, context);
                }
                ReportHelper.report(message.msgId, 1018, context);
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + (int) message.platform);
            }
            // The arrival event is sent only for platform 0, independently of the type check
            // above.
            if (message.platform == 0) {
                NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), message, null);
            }
        } catch (Throwable e) {
            if (nativeNotificationFailed) {
                sendActionBroadcast(context, 1000, 0, e.getMessage());
            }
            ReportHelper.report(message.msgId, 1080, context);
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Calls a factory method found by name on a class found by name, passing the Class object
     * itself as the invoke target. Reflection ignores that target only for static methods, so only
     * a static factory can succeed. A missing class or method, or any exception, gives null, and
     * showNotification then uses createNotification.
     */
    private static PushNotificationBuilder instantiateBuilder(Context context, NotificationMessage message) {
        try {
            Class<?> builderClass = Class.forName(StringDecoder.decode(""));
            return (PushNotificationBuilder) builderClass.getDeclaredMethod(StringDecoder.decode(""),
                    Context.class, NotificationMessage.class).invoke(builderClass, context, message);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens PopWinActivity with the message JSON attached. A null message gives an intent with
     * only the action and the component set.
     */
    public static Intent createPopWinIntent(Context context, String action, PushMessage notificationMessage) {
        Intent intent = new Intent(action);
        intent.setClass(context, PopWinActivity.class);
        if (notificationMessage != null) {
            intent.putExtra(StringDecoder.decode(""), notificationMessage.toJsonString());
        }
        return intent;
    }

    // ==================== 消息解析 ====================

    public static PushMessage parseMessageFromIntent(Context context, Intent intent) {
        // Returns null when the intent carries no JSON string or an empty one; otherwise
        // PushMessage.fromJson decides the result.
        String jsonString = intent.getStringExtra(StringDecoder.decode(""));
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        return PushMessage.fromJson(jsonString);
    }

    /**
     * Never returns null. Without a payload it returns an empty NotificationMessage, and any
     * message without an appkey gets the current app key from JCoreHelper.
     */
    public static NotificationMessage getNotificationMessage(Context context, Intent intent) {
        PushMessage pushMessage = parseMessageFromIntent(context, intent);
        NotificationMessage jpushMessage = new NotificationMessage();
        if (pushMessage != null) {
            jpushMessage = pushMessage.toNotificationMessage();
        }
        // 补充当前应用的 appkey
        if (TextUtils.isEmpty(jpushMessage.appkey)) {
            jpushMessage.appkey = JCoreHelper.getAppKey(context);
        }
        return jpushMessage;
    }

    // ==================== 内部逻辑 ====================

    public static boolean shouldSkipNotification(Context context, String receiverClassName,
                                                 PushMessage notificationMessage, NotificationMessage jpushMessage) {
        // Returns true only when the notification must not be shown. Every exception, including an
        // unknown or null receiver class, is logged and results in showing it.
        try {
            // getMethod only finds public methods, including inherited ones. When the receiver
            // class has no such method, getMethod throws, and the catch returns false.
            Method method = Class.forName(receiverClassName).getMethod(
                    StringDecoder.decode(""),
                    Context.class, NotificationMessage.class);
            if (method == null) {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            // An empty displayForeground setting never suppresses the notification, and the
            // receiver is not consulted.
            if (TextUtils.isEmpty(notificationMessage.displayForeground)) {
                return false;
            }
            // 应用处于前台时不展示
            if (notificationMessage.displayForeground.equals(StringDecoder.decode(""))) {
                // For this display setting the notification is dropped only while the app is in
                // the foreground. An event is sent and 1060 is reported; in the background it is
                // shown normally.
                if (AppUtils.isInForeground(context)) {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                    NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), notificationMessage, null);
                    ReportHelper.report(notificationMessage.msgId, 1060, context);
                    return true;
                }
            } else {
                // 由开发者的消息接收器决定是否展示
                JPushMessageReceiver messageReceiver = (JPushMessageReceiver) Class.forName(receiverClassName).newInstance();
                boolean shouldShow = messageReceiver.isNeedShowNotification(context, jpushMessage, AppUtils.getDataDirectorySuffix(context));
                if (!shouldShow) {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                    NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), notificationMessage, null);
                    ReportHelper.report(notificationMessage.msgId, 1061, context);
                    return true;
                }
            }
        } catch (Throwable t) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        return false;
    }

    /**
     * 计算通知 ID，优先使用设置的 notify_tag，否则使用 msg_id。
     */
    public static int computeFlags(PushMessage notificationMessage) {
        // The notify id prefers notifyTag and uses msgId only when the tag is empty, so messages
        // sharing a tag replace each other on screen. A tag of "12" gives id 12. A message with no
        // tag and msgId "abc" gives the Adler32 value 38600999.
        String idString = TextUtils.isEmpty(notificationMessage.notifyTag) ? notificationMessage.msgId : notificationMessage.notifyTag;
        return stringToId(idString, 0);
    }

    /**
     * 将字符串转换成通知 ID，非数字时使用 Adler32 校验值。
     */
    public static int stringToId(String str, int offset) {
        // Empty input gives 0, the same value the queue code treats as no entry.
        if (TextUtils.isEmpty(str)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return 0;
        }
        // Numeric strings map to themselves, so "-5" gives -5. A value outside the int range, such
        // as "2147483648", throws NumberFormatException and falls through to the checksum path.
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            // The Adler32 checksum runs over the string's bytes in the platform default charset
            // and can reach 2^32 - 1, so the int cast may be negative. A checksum of 0x80000001
            // casts to -2147483647 and Math.abs turns it into 2147483647.
            Adler32 adler32 = new Adler32();
            adler32.update(str.getBytes());
            int hash = (int) adler32.getValue();
            if (hash < 0) {
                hash = Math.abs(hash);
            }
            return hash;
        }
    }

    /**
     * Only shows a rich notification once its HTML has been fetched. If the fetch returns nothing,
     * or richUrl is empty, it reports 1014 and 1021 and posts nothing.
     */
    private static void downloadAndShowRichMedia(Context context, PushMessage message) {
        String msgId = message.msgId;
        String richUrl = message.richUrl;

        // 获取 richUrl 所指向的 HTML 主体内容
        boolean contentFetched = false;
        String htmlContent = "";
        if (!TextUtils.isEmpty(richUrl)) {
            htmlContent = HttpFetcher.fetchString(richUrl, 5, 5000L);
            if (!TextUtils.isEmpty(htmlContent)) {
                contentFetched = true;
            }
        } else {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        // 抓取 richUrl 所指向的 HTML 内嵌资源
        String dirPath = FileUtils.getExternalDirectoryPath(context, msgId);
        // richPath is the message's directory plus the msgId plus a suffix. baseUrl keeps richUrl
        // up to and including its last separator. If the separator is not found, lastIndexOf gives
        // -1 + 1 = 0 and baseUrl is empty.
        if (contentFetched) {
            String richPath = dirPath + msgId + StringDecoder.decode("");
            int lastSeparator = richUrl.lastIndexOf(StringDecoder.decode("")) + 1;
            String baseUrl = richUrl.substring(0, lastSeparator);
            // When resource downloads fail, 1014 is reported but the notification is still shown,
            // with webPagePath left as it was, since no local page exists.
            if (!message.resourceList.isEmpty()) {
                boolean resourceFetched = ResourceFetcher.fetchAndSave(message.resourceList, context, baseUrl, msgId, true);
                if (!resourceFetched) {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    ReportHelper.report(msgId, 1014, context);
                    NotificationHelper.showNotification(context, message);
                    return;
                }
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                // Rewrites references that start with baseUrl so they point at the local
                // directory. replaceAll treats the concatenated text as a regular expression, so
                // characters in baseUrl such as '.' match any character.
                String finalHtmlContent = htmlContent.replaceAll(StringDecoder.decode("") + baseUrl, StringDecoder.decode("") + dirPath);
                // If the rewritten page cannot be written, 1014 is reported and, unlike the
                // resource failure above, no notification is shown at all.
                if (!FileUtils.writeStringChecked(richPath, finalHtmlContent)) {
                    ReportHelper.report(msgId, 1014, context);
                    return;
                }
                message.webPagePath = StringDecoder.decode("") + richPath;
                ReportHelper.report(msgId, 995, context);
            } else {
                // With no resource list the page is loaded straight from richUrl, and nothing is
                // written to disk.
                message.webPagePath = message.richUrl;
            }
            NotificationHelper.showNotification(context, message);
            return;
        }
        Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        ReportHelper.report(msgId, 1014, context);
        ReportHelper.reportWithExtra(msgId, 1021, null, context);
    }


    /**
     * Clears bigPicPath first and sets it again only for style 3 with a non-empty path. Every
     * other message leaves here with an empty path, so createNotification skips the big-picture
     * style. Values with one of two prefixes are downloaded into the msgId directory. Anything
     * else is looked up as an existing local file.
     */
    private static void resolveBigPicture(Context context, PushMessage message) {
        String originalPath = message.bigPicPath;
        message.bigPicPath = "";
        if (message.style != 3) {
            return;
        }
        if (TextUtils.isEmpty(originalPath)) {
            return;
        }
        if (originalPath.startsWith(StringDecoder.decode("")) || originalPath.startsWith(StringDecoder.decode(""))) {
            String filePath = downloadAndSaveImage(context, originalPath, message.msgId);
            if (!TextUtils.isEmpty(filePath)) {
                message.bigPicPath = filePath;
            } else {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } else {
            String filePath = FileUtils.getExistingPath(context, originalPath);
            if (!TextUtils.isEmpty(filePath)) {
                message.bigPicPath = filePath;
            } else {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }
    }

    // ==================== Badge 设置 ====================

    public static boolean setBadgeByVendor(Context context, Notification notification, int shouldSetBadge, int currentBadge) {
        // Picks one badge mechanism in order: a manufacturer-specific reflection on the
        // Notification, a system-version check with a ContentResolver call, a device check with a
        // broadcast, or another manufacturer with a content provider. The reflection branch
        // receives shouldSetBadge, which updateBadge fills with the increment, while the other
        // branches receive the running count.
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer.equalsIgnoreCase(StringDecoder.decode(""))) {
            return setBadgeReflect(notification, shouldSetBadge);
        }
        if (isSystemVersionSupported()) {
            // A badge is pushed only when the count is 0 or the increment is nonzero. With a count
            // of 3 and an increment of 0 nothing is sent, and false is returned. A count of 0 is
            // always sent, so the launcher clears the badge.
            if (currentBadge == 0 || shouldSetBadge != 0) {
                return setBadgeViaBundleCall(context, currentBadge);
            }
        } else if (AppUtils.isSupportedDevice()) {
            if (currentBadge == 0 || shouldSetBadge != 0) {
                return setBadgeViaBroadcast(context, currentBadge);
            }
        } else if (manufacturer.equalsIgnoreCase(StringDecoder.decode(""))) {
            if (currentBadge == 0 || shouldSetBadge != 0) {
                return setBadgeViaContentProvider(context, currentBadge);
            }
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return false;
    }

    /**
     * Reads a string through a static method with one String parameter, found by name on a class
     * found by name. The string is lowercased, a fixed substring is removed, and the result must
     * compare at or above a fixed version with AppUtils.compareVersion. An empty value or any
     * exception gives false, so these devices fall through to the next badge branch.
     */
    private static boolean isSystemVersionSupported() {
        try {
            Class<?>[] parameterTypes = new Class[1];
            parameterTypes[0] = String.class;
            Object[] invokeArgs = new Object[1];
            invokeArgs[0] = StringDecoder.decode("");
            Class<?> propertyClass = Class.forName(StringDecoder.decode(""));
            String version = (String) propertyClass.getDeclaredMethod(StringDecoder.decode(""), parameterTypes).invoke(propertyClass, invokeArgs);
            if (!TextUtils.isEmpty(version)) {
                Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + version);
                version = version.toLowerCase().replace(StringDecoder.decode(""), "");
                return AppUtils.compareVersion(version, StringDecoder.decode("")) >= 0;
            }
        } catch (Throwable throwable) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + throwable);
        }
        return false;
    }

    /**
     * The package name, launcher activity class and count go in a Bundle through
     * ContentResolver.call, which exists only from API 11, hence the HONEYCOMB guard. True means
     * only that the call did not throw.
     */
    private static boolean setBadgeViaBundleCall(Context context, int count) {
        try {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + count);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Bundle bundle = new Bundle();
                bundle.putString(StringDecoder.decode(""), context.getPackageName());
                bundle.putString(StringDecoder.decode(""), getLaunchActivityClassName(context));
                bundle.putInt(StringDecoder.decode(""), count);
                context.getContentResolver().call(Uri.parse(StringDecoder.decode("")), StringDecoder.decode(""), null, bundle);
                return true;
            }
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return false;
    }

    /**
     * The raw numeric flag added below is why the WrongConstant lint check is suppressed. True
     * means only that sendBroadcast did not throw.
     */
    @SuppressLint("WrongConstant")
    private static boolean setBadgeViaBroadcast(Context context, int count) {
        try {
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            intent.putExtra(StringDecoder.decode(""), context.getPackageName());
            intent.putExtra(StringDecoder.decode(""), getLaunchActivityClassName(context));
            intent.putExtra(StringDecoder.decode(""), count);
            intent.addFlags(16777216);
            context.sendBroadcast(intent);
            return true;
        } catch (Throwable e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return false;
    }


    /**
     * Tries the two URIs in order and uses the first whose provider reports a non-empty MIME type
     * through getType. If neither does, it logs and returns false without calling anything.
     */
    private static boolean setBadgeViaContentProvider(Context context, int count) {
        try {
            String uriString = StringDecoder.decode("");
            String contentUriString = StringDecoder.decode("");
            for (String uriStr : new String[]{contentUriString, uriString}) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = Uri.parse(uriStr);
                if (TextUtils.isEmpty(contentResolver.getType(uri))) {
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putString(StringDecoder.decode(""), context.getPackageName());
                bundle.putString(StringDecoder.decode(""), getLaunchActivityClassName(context));
                bundle.putInt(StringDecoder.decode(""), count);
                contentResolver.call(uri, StringDecoder.decode(""), null, bundle);
                return true;
            }
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return false;
    }

    /**
     * Reads a field declared on the Notification's runtime class, then calls a one-int method
     * declared on that field's value. A null notification, a missing field or method, or any other
     * Exception gives false.
     */
    private static boolean setBadgeReflect(Notification notification, int count) {
        if (notification == null) return false;
        try {
            Field field = notification.getClass().getDeclaredField(StringDecoder.decode(""));
            Object notiExt = field.get(notification);
            Method setBadgeNumberMethod = notiExt.getClass().getDeclaredMethod(StringDecoder.decode(""), int.class);
            setBadgeNumberMethod.invoke(notiExt, count);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // ==================== 通知通用 ====================

    public static boolean isNotificationActive(Context context, int notifyId) {
        // Returns false below API 23, since getActiveNotifications exists only from M. It also
        // returns false on any exception. The result is true only when one of this app's active
        // notifications has notifyId.
        boolean active = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager manager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
                StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + activeNotifications.length);
                if (activeNotifications != null) {
                    for (StatusBarNotification notification : activeNotifications) {
                        if (notification.getId() == notifyId) {
                            active = true;
                            break;
                        }
                    }
                }
            }
            String logTag;
            String logMessage;
            if (active) {
                logTag = StringDecoder.decode("");
                logMessage = StringDecoder.decode("") + notifyId;
            } else {
                logTag = StringDecoder.decode("");
                logMessage = StringDecoder.decode("") + notifyId;
            }
            Logger.dd(logTag, logMessage);
        } catch (Throwable t) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        return active;
    }

    /**
     * Returns the icon of the named package as a Bitmap, or null if the package is missing or
     * anything fails. Calls are serialized on the class lock. Adaptive icons are drawn onto an
     * ARGB_8888 bitmap of their intrinsic size. Other icons must be BitmapDrawables, and any other
     * drawable type throws ClassCastException, which is caught and gives null.
     */
    public static synchronized Bitmap getAppIconBitmap(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            Drawable applicationIcon = packageManager.getApplicationIcon(applicationInfo);
            if (applicationIcon != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && applicationIcon instanceof AdaptiveIconDrawable) {
                    Bitmap bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(), applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    applicationIcon.draw(canvas);
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    return bitmap;
                }
                return ((BitmapDrawable) applicationIcon).getBitmap();
            }
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        return null;
    }

    public static Object loadIcon(Context context, String iconSource) {
        // 307200 bytes is 300 * 1024, the same size cap used for small and large icon downloads
        // elsewhere in this class.
        return NotificationHelper.loadIconWithSize(context, iconSource, 307200);
    }

    /**
     * Returns a Bitmap, an Icon on API 23 and up, or null. A source matching
     * AppUtils.isValidPattern is treated as a downloadable image and cached to a file. Any other
     * source is treated as a resource name in the app's own package. Exactly one of filePath and
     * resourceId can be set. A download that fails leaves both empty, and the result is null.
     */
    public static Object loadIconWithSize(Context context, String iconSource, int maxSizeBytes) {
        Object result = null;
        if (TextUtils.isEmpty(iconSource)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        String filePath = "";
        int resourceId = 0;
        try {
            if (!TextUtils.isEmpty(iconSource)) {
                if (AppUtils.isValidPattern(iconSource)) {
                    filePath = getCachedImagePath(JPushConstants.mApplicationContext, iconSource, maxSizeBytes);
                } else {
                    resourceId = JPushConstants.mApplicationContext.getResources().getIdentifier(iconSource,
                            StringDecoder.decode(""),
                            JPushConstants.mApplicationContext.getPackageName());
                }
            }
        } catch (Throwable t) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        try {
            Bitmap bitmap = null;
            if (resourceId != 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resourceId);
            } else if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + filePath);
            }
            // When bitmap decoding yields nothing, API 23 and up retry the same resource or file
            // as an Icon, which can load formats BitmapFactory cannot decode. Older versions give
            // null.
            if (bitmap != null) {
                result = bitmap;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Icon icon = null;
                if (resourceId != 0) {
                    icon = Icon.createWithResource(context, resourceId);
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resourceId);
                } else if (!TextUtils.isEmpty(filePath)) {
                    icon = loadIconFromFile(filePath);
                    if (icon != null) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + filePath);
                    }
                }
                if (icon != null) {
                    result = icon;
                } else {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        return result;
    }

    public static void prepareDownloadNotification(Context context, PushMessage notificationMessage) {
        downloadAndShowRichMedia(context, notificationMessage);
    }

    /**
     * Returns true when the current day and hour fall inside the stored push window, and false
     * when the feature is off. An empty setting, or any parse failure such as a missing time part
     * or a non-digit day, also gives true.
     */
    public static boolean isInSilentTime(Context context) {
        try {
            if (!CacheUtils.isPushTimeEnabled(context)) {
                Logger.ii(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            String currentSettings = CacheUtils.getPushTime(context);
            if (TextUtils.isEmpty(currentSettings)) {
                Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
                return true;
            }
            Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + currentSettings);
            String[] split = currentSettings.split(StringDecoder.decode(""));
            String days = split[0];
            String time = split[1];
            char[] dayArr = days.toCharArray();
            String[] hourMinute = time.split(StringDecoder.decode(""));

            Calendar calendar = Calendar.getInstance();
            int caDay = calendar.get(Calendar.DAY_OF_WEEK);
            int caHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Each day character is a digit compared with Calendar.DAY_OF_WEEK minus one. Calendar
            // numbers Sunday as 1, so '0' means Sunday and '6' means Saturday. Both hour bounds
            // are inclusive: with "8" and "22", times from 8:00 to 22:59 match.
            for (char day : dayArr) {
                if (caDay == Integer.valueOf(String.valueOf(day)) + 1) {
                    int startHour = Integer.valueOf(hourMinute[0]);
                    int endHour = Integer.valueOf(hourMinute[1]);
                    if (caHour >= startHour && caHour <= endHour) {
                        return true;
                    }
                }
            }
            Logger.ii(StringDecoder.decode(""), StringDecoder.decode("") + currentSettings);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns true when the current time lies inside the stored quiet window. Missing fields
     * default to -1, and any hour outside 0..23 or minute outside 0..59 gives false, as does
     * unparsable JSON. All three cases below treat both ends of the window as inclusive.
     */
    public static boolean isInQuietHours(Context context) {
        String quietHoursStr = CacheUtils.getSilenceTime(context);
        if (TextUtils.isEmpty(quietHoursStr)) {
            return false;
        }
        try {
            JSONObject quietHoursJson = new JSONObject(quietHoursStr);
            int startHour = quietHoursJson.optInt(StringDecoder.decode(""), -1);
            int startMinute = quietHoursJson.optInt(StringDecoder.decode(""), -1);
            int endHour = quietHoursJson.optInt(StringDecoder.decode(""), -1);
            int endMinute = quietHoursJson.optInt(StringDecoder.decode(""), -1);

            if (startHour >= 0 && startMinute >= 0 && endHour >= 0 && endMinute >= 0
                && startMinute <= 59 && endMinute <= 59 && endHour <= 23 && startHour <= 23) {
                Calendar calendar = Calendar.getInstance();
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currentMinute = calendar.get(Calendar.MINUTE);

                Logger.v(StringDecoder.decode(""),
                    StringDecoder.decode("") + currentHour + StringDecoder.decode("")
                        + currentMinute + StringDecoder.decode("") + startHour
                        + StringDecoder.decode("") + startMinute + StringDecoder.decode("")
                        + endHour + StringDecoder.decode("") + endMinute);

                // A same-day window such as 8:30 to 18:15 is quiet at 12:00, 8:45 and 18:10, but
                // not at 8:10 or 18:20.
                if (startHour < endHour) {
                    if ((currentHour <= startHour || currentHour >= endHour)
                        && (currentHour != startHour || currentMinute < startMinute)
                        && (currentHour != endHour || currentMinute > endMinute)) {
                        return false;
                    }
                } else if (startHour == endHour) {
                    if (startMinute >= endMinute) {
                        if (currentHour == startHour && currentMinute > endMinute && currentMinute < startMinute) {
                            return false;
                        }
                    } else if (currentHour != startHour || currentMinute < startMinute || currentMinute > endMinute) {
                        return false;
                    }
                } else if (startHour <= endHour
                    || (currentHour <= startHour || currentHour > 23)
                    && (currentHour < 0 || currentHour >= endHour)
                    && (currentHour != startHour || currentMinute < startMinute)
                    && (currentHour != endHour || currentMinute > endMinute)) {
                    return false;
                }

                Logger.ii(StringDecoder.decode(""),
                    StringDecoder.decode("") + startHour + StringDecoder.decode("")
                        + startMinute + StringDecoder.decode("") + endHour + StringDecoder.decode("")
                        + endMinute);
                return true;
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * A null onlyBadge leaves both the stored count and the launcher badge untouched. A nonzero
     * increment is added to the stored count, clamped so it never goes below 0. With a stored 2
     * and an increment of -5, the increment becomes -2 and 0 is saved. A zero increment saves
     * nothing but still calls setBadgeByVendor with the unchanged count.
     */
    public static void updateBadge(Context context, Integer onlyBadge, Notification notification) {
        if (onlyBadge == null) {
            return;
        }
        Key<Integer> badgeCurNum = Key.BadgeCurNum();
        Integer currentNum = Sp.get(context, badgeCurNum);
        if (currentNum < 0) {
            currentNum = 0;
        }
        Integer increment = onlyBadge;
        if (increment != 0) {
            if (currentNum + increment < 0) {
                increment = -currentNum;
            }
            currentNum = currentNum + increment;
            Sp.set(context, badgeCurNum.set(currentNum));
        }
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + currentNum + StringDecoder.decode("") + increment);
        setBadgeByVendor(context, notification, increment, currentNum);
    }

    /**
     * Mode 1 auto-cancels on tap and mode 2 cannot be cleared by the user. Any other mode only
     * asks for lights, which showNotification ORs in anyway.
     */
    private static int toNotificationFlag(int mode) {
        switch (mode) {
            case 1:
                return Notification.FLAG_AUTO_CANCEL;
            case 2:
                return Notification.FLAG_NO_CLEAR;
            default:
                return Notification.FLAG_SHOW_LIGHTS;
        }
    }

    /**
     * Builds the fallback notification. The channel config is resolved first so that
     * applyChannelAndPriority can read its channel, priority, defaults and sound. API 11 and up
     * use Notification.Builder, and older versions use the legacy constructor with the app icon
     * and a reflective setLatestEventInfo.
     */
    private static Notification createNotification(Context context, PushMessage message, IconResult smallIconResult, IconResult largeIconResult) {
        NotificationChannels.ChannelConfig channel = new NotificationChannels.ChannelConfig(message.channelId, "", message.priority, message.alertType, message.attachUrl);
        NotificationChannels.resolveChannel(context, channel);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(message.title)
                .setContentText(message.content)
                .setTicker(message.content);
            applyIcons(JPushConstants.mApplicationContext, builder, smallIconResult, largeIconResult);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(true);
            }
            applyChannelAndPriority(context, builder, channel);
            // A missing or blocked channel reports 1037, but the notification is still built and
            // returned.
            if (!isChannelEnabled(context, channel.channelId)) {
                ReportHelper.report(message.msgId, 1037, context);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // 富文本类型：大文（1）、收件箱（2）、大图（3）
                if (message.style == 1 && !TextUtils.isEmpty(message.bigText)) {
                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                    bigTextStyle.bigText(message.bigText);
                    builder.setStyle(bigTextStyle);
                }
                if (message.style == 2 && !TextUtils.isEmpty(message.inbox)) {
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    try {
                        // Inbox lines are ordered by key as strings through the TreeMap, so keys
                        // "1", "2" and "10" give lines in the order "1", "10", "2". The summary
                        // text includes the number of JSON entries. If the JSON fails to parse,
                        // the empty inbox style is still set.
                        TreeMap<String, String> sorted = new TreeMap<>();
                        JSONObject inboxJson = new JSONObject(message.inbox);
                        Iterator<String> keys = inboxJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            sorted.put(key, inboxJson.optString(key));
                        }
                        for (String value : sorted.values()) {
                            inboxStyle.addLine(value);
                        }
                        inboxStyle.setSummaryText(StringDecoder.decode("") + inboxJson.length() + StringDecoder.decode(""));
                    } catch (Throwable t) {
                        Logger.ee(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
                    }
                    builder.setStyle(inboxStyle);
                }
                if (message.style == 3 && !TextUtils.isEmpty(message.bigPicPath)) {
                    Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + message.bigPicPath);
                    try {
                        // OutOfMemoryError is caught apart from other errors so that a large
                        // picture leaves the notification without the style instead of ending the
                        // process. If decodeFile returns null, the style is set with no picture.
                        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                        bigPictureStyle.bigPicture(BitmapFactory.decodeFile(message.bigPicPath));
                        builder.setStyle(bigPictureStyle);
                    } catch (OutOfMemoryError e) {
                        Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e);
                    } catch (Throwable throwable) {
                        Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + throwable);
                    }
                }
                if (!TextUtils.isEmpty(message.category) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(message.category);
                }
            }
            notification = NotificationHelper.buildNotification(builder);
        } else {
            notification = new Notification(IconHelper.getIconId(context), message.content, System.currentTimeMillis());
            applyLegacyDefaults(notification, channel);
            // On the legacy path a null title is replaced by the application's name before the
            // reflective call.
            if (message.title == null) {
                message.title = context.getApplicationInfo().name;
            }
            NotificationHelper.setLatestEventInfoReflect(notification, context, message.title, message.content, null);
        }
        return notification;
    }

    /**
     * Uses build() from API 16 and getNotification() before that. Any exception gives null instead
     * of propagating.
     */
    private static Notification buildNotification(Notification.Builder builder) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return builder.build();
            }
            return builder.getNotification();
        } catch (Throwable e) {
            Logger.ww(StringDecoder.decode(""),
                StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    /**
     * On API 26 and up the channel id is set only when the config reports the channel as created;
     * the isChannelEnabled call here only logs. Priority, defaults and sound come from the config
     * from API 16 on. Any exception is swallowed, leaving the builder partly configured.
     */
    public static void applyChannelAndPriority(Context context, Notification.Builder builder, NotificationChannels.ChannelConfig channel) {
        if (channel == null) return;
        try {
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel >= Build.VERSION_CODES.O && channel.created) {
                Logger.d(StringDecoder.decode(""),
                    StringDecoder.decode("") + channel.channelId);
                isChannelEnabled(context, channel.channelId);
                builder.setChannelId(channel.channelId);
            }
            if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(channel.priority);
                builder.setDefaults(channel.defaults);
                builder.setSound(channel.sound);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies defaults and sound straight onto the Notification, and only below API 16. A null
     * config does nothing.
     */
    public static void applyLegacyDefaults(Notification notification, NotificationChannels.ChannelConfig channel) {
        try {
            if (channel == null) return;
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel < Build.VERSION_CODES.JELLY_BEAN) {
                notification.defaults = channel.defaults;
                notification.sound = channel.sound;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 查询目标通道当前是否允许展示通知（importance > NONE）
     */
    private static boolean isChannelEnabled(Context context, String currentId) {
        // Returns true below API 26, for an empty id and on any exception. It returns false only
        // when the channel does not exist or its importance is IMPORTANCE_NONE.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
            if (TextUtils.isEmpty(currentId)) return true;
            NotificationManager nm = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
            NotificationChannel ch = null;
            if (nm != null) {
                ch = nm.getNotificationChannel(currentId);
            }
            if (ch == null || ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                Logger.ww(StringDecoder.decode(""),
                    currentId + StringDecoder.decode(""));
                return false;
            }
            Logger.dd(StringDecoder.decode(""),
                currentId + StringDecoder.decode(""));
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * 获取通知开关状态：1 开启，0 关闭，-1 未知
     */
    public static int getNotificationStatus(Context context) {

        // A banned SDK always reads as 0, whatever the system setting.
        if (JCoreHelper.checkSdkBanned(context)) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            return 0;
        }

        // From API 24 the answer comes from areNotificationsEnabled. A missing manager or an
        // exception gives -1 instead of falling back to the older check.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
                if (nm != null) {
                    boolean enabled = nm.areNotificationsEnabled();
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + enabled);
                    return enabled ? 1 : 0;
                }
            } catch (Throwable t) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }
            return -1;
        }

        // 4.4 以下版本默认开启
        if (Build.VERSION.SDK_INT < 19) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return 1;
        }

        // 4.4 ~ 7.0 通过 AppOps 判断
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(StringDecoder.decode(""));
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            String checkOp = StringDecoder.decode("");
            int op = (Integer) appOpsClass.getMethod(checkOp, new Class[]{int.class, int.class, String.class}).invoke(appOps,
                (Integer) appOpsClass.getDeclaredField(StringDecoder.decode("")).get(Integer.class), Integer.valueOf(uid), pkg);
            boolean allowed = op == 0;
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + allowed);
            return allowed ? 1 : 0;
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
        return -1;
    }

    /**
     * Delivers a notification event to the app. The intent is built for the receiver class first,
     * so when no receiver class can be loaded the catch ends the method and no event is delivered,
     * even with a registered receiver. With a registered receiver instance, known event ids map to
     * its callbacks, and any other id is broadcast. Without one, every event is broadcast.
     */
    public static void sendNotificationEvent(Context context, String eventId, PushMessage messageBean, Intent sourceIntent) {
        try {
            String receiverClassName = JPushConstants.getMessageReceiverClass(context);
            Class<?> receiverClass = Class.forName(receiverClassName);
            Intent intent = new Intent(context, receiverClass);
            // Copies one string extra from the triggering intent when it is present and non-empty.
            if (sourceIntent != null) {
                Bundle bundle = sourceIntent.getExtras();
                if (bundle != null) {
                    String actionName = bundle.getString(StringDecoder.decode(""));
                    if (!TextUtils.isEmpty(actionName)) {
                        intent.putExtra(StringDecoder.decode(""), actionName);
                    }
                }
            }
            intent.setAction(eventId);
            if (messageBean != null) {
                intent.putExtra(StringDecoder.decode(""), messageBean.toJsonString());
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + messageBean.toJsonString());
            }
            if (JPushConstants.getPushMessageReceiver(context) != null) {
                // This event id has its action rewritten and the whole intent passed to
                // onMultiActionClicked. All other ids get a NotificationMessage with the appkey
                // filled in if it is missing.
                if (eventId.equals(StringDecoder.decode(""))) {
                    intent.setAction(StringDecoder.decode(""));
                    JPushConstants.getPushMessageReceiver(context).onMultiActionClicked(context, intent);
                } else {
                    NotificationMessage jpushMessage = new NotificationMessage();
                    if (messageBean != null) {
                        jpushMessage = messageBean.toNotificationMessage();
                    }
                    if (TextUtils.isEmpty(jpushMessage.appkey)) {
                        jpushMessage.appkey = JCoreHelper.getAppKey(context);
                    }
                    if (eventId.equals(StringDecoder.decode(""))) {
                        JPushConstants.getPushMessageReceiver(context).onNotifyMessageArrived(context, jpushMessage);
                    } else if (eventId.equals(StringDecoder.decode(""))) {
                        JPushConstants.getPushMessageReceiver(context).onNotifyMessageDismiss(context, jpushMessage);
                    } else if (eventId.equals(StringDecoder.decode(""))) {
                        JPushConstants.getPushMessageReceiver(context).onNotifyMessageOpened(context, jpushMessage);
                    } else if (eventId.equals(StringDecoder.decode(""))) {
                        JPushConstants.getPushMessageReceiver(context).onNotifyMessageUnShow(context, jpushMessage);
                    } else {
                        context.sendBroadcast(intent);
                    }
                }
            } else {
                context.sendBroadcast(intent);
            }

            // One event id is also reported through EventReporter, whichever way it was delivered
            // above.
            if (eventId.equals(StringDecoder.decode(""))) {
                EventReporter.reportMessageEvent(context, messageBean);
            }
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
    }

    /**
     * Prefers the component of the package's launch intent. When there is none, it falls back to
     * resolving an activity, which may still return null.
     */
    private static String getLaunchActivityClassName(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null && intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        } catch (Throwable ignored) {
        }
        return getDefaultActivityClass(context);
    }

    public static Intent createPushActivityIntent(Context context, String action, PushMessage notificationMessage) {
        Intent intent = new Intent(action);
        intent.setClass(context, PushActivity.class);
        if (notificationMessage != null) {
            intent.putExtra(StringDecoder.decode(""), notificationMessage.toJsonString());
        }
        // 应用不在前台时清空任务栈
        if (!AppUtils.isInForeground(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    private static Intent createNotifyActivityIntent(Context context, String action, PushMessage notificationMessage) {
        Intent intent = new Intent(action);
        intent.setClass(context, JNotifyActivity.class);
        // setFlags replaces all flags, so the JNotifyActivity intent carries only
        // EXCLUDE_FROM_RECENTS.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (notificationMessage != null) {
            intent.putExtra(StringDecoder.decode(""), notificationMessage.toJsonString());
        }
        return intent;
    }

    /**
     * Downloads a resource once and reuses it. The file name is the MD5 of the URL plus its
     * trailing segment, so a second call for the same URL returns the existing path without
     * downloading. When the MD5 is empty, a random UUID is used, and such files are never found
     * again. The result is the file path, or an empty string when the URL check fails, the
     * download returns null or the write fails.
     */
    public static String cacheResourceFile(Context context, String resourceUrl, int maxSizeBytes) {
        if (AppUtils.isValidVersionString(resourceUrl)) {
            Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
            String fileName = AppUtils.md5String(resourceUrl);
            if (TextUtils.isEmpty(fileName)) {
                fileName = UUID.randomUUID().toString();
            }
            fileName = fileName + AppUtils.getTrailingSegment(resourceUrl);
            String filePath = FileUtils.getExternalDirectoryPath(context, StringDecoder.decode("")) + fileName;
            Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + filePath);
            if (new File(filePath).exists()) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resourceUrl);
                return filePath;
            }
            byte[] data = HttpFetcher.downloadBytesWithRetry(resourceUrl, 2, maxSizeBytes);
            if (data != null && FileUtils.writeBytes(filePath, data)) {
                return filePath;
            }
            return "";
        }
        Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
        return "";
    }

    /**
     * Maps loadIconWithSize onto an IconResult: an Icon on API 23 and up gives type 102, and a
     * Bitmap gives type 100. A null or any other object gives error 973 and no type.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IconResult loadIconResult(Context context, String iconSource, int maxSizeBytes) {
        IconResult result = new IconResult();
        Object icon = loadIconWithSize(context, iconSource, maxSizeBytes);
        if (icon == null) {
            result.setErrorCode(973);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && icon instanceof Icon) {
            result.setType(102);
            result.setIcon(icon);
        } else if (icon instanceof Bitmap) {
            result.setType(100);
            result.setBitmap((Bitmap) icon);
        } else {
            result.setErrorCode(973);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IconResult loadLargeIcon(Context context, String hint, String packageName, String iconSource, String msgId, String deeplink) {
        IconResult iconResult = new IconResult();
        int resourceId = 0;
        String imagePath = "";
        try {
            if (!TextUtils.isEmpty(iconSource)) {
                if (AppUtils.isValidPattern(iconSource)) {
                    imagePath = getCachedImagePath(JPushConstants.mApplicationContext, iconSource, 1024 * 300);
                } else {
                    resourceId = JPushConstants.mApplicationContext.getResources().getIdentifier(
                        iconSource,
                        StringDecoder.decode(""),
                        JPushConstants.mApplicationContext.getPackageName());
                }
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable t) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }

        // A cached file that cannot be decoded, or any exception here, falls through to the later
        // sources. resourceId is always 0 in that case, so the package or app-icon branch decides.
        if (!TextUtils.isEmpty(imagePath)) {
            try {
                Bitmap bitmap = null;
                if (FileUtils.fileExists(imagePath)) {
                    bitmap = BitmapFactory.decodeFile(imagePath);
                }
                if (bitmap != null) {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + bitmap);
                    iconResult.setType(100);
                    iconResult.setBitmap(bitmap);
                    return iconResult;
                }
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon androidIcon = loadIconFromFile(imagePath);
                    if (androidIcon != null) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + imagePath);
                        iconResult.setType(102);
                        iconResult.setIcon(androidIcon);
                        return iconResult;
                    }
                }
            } catch (Throwable e) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }

        if (resourceId != 0) {
            iconResult.setType(101);
            iconResult.setResId(resourceId);
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resourceId + StringDecoder.decode("") + iconSource);
        } else if (!TextUtils.isEmpty(packageName) && !packageName.equals(context.getPackageName())) {
            try {
                if (!AppUtils.canHandleAction(context, packageName, deeplink)) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + packageName + StringDecoder.decode(""));
                    iconResult.setErrorCode(993);
                    return iconResult;
                }

                Bitmap bitmap = getAppIconBitmap(context, packageName);
                if (bitmap == null) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    iconResult.setErrorCode(972);
                    return iconResult;
                }

                iconResult.setType(100);
                iconResult.setBitmap(bitmap);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            } catch (Throwable e) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                iconResult.setErrorCode(972);
                return iconResult;
            }
        } else {
            // The last fallback is this app's own icon id from IconHelper; an id of 0 gives error
            // 972.
            int loadedResId = IconHelper.getIconId(context);
            if (loadedResId != 0) {
                iconResult.setType(101);
                iconResult.setResId(loadedResId);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + loadedResId);
            } else {
                iconResult.setErrorCode(972);
            }
        }

        return iconResult;
    }

    /**
     * Resolves an activity in this package for a fixed action and category, first with flag 65536
     * and then with no flags if that finds nothing. It returns null when neither resolves or
     * anything throws.
     */
    private static String getDefaultActivityClass(Context context) {
        String className = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(StringDecoder.decode(""));
            intent.setPackage(context.getPackageName());
            intent.addCategory(StringDecoder.decode(""));
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 65536);
            if (resolveInfo == null) {
                resolveInfo = packageManager.resolveActivity(intent, 0);
            }
            if (resolveInfo != null) {
                className = resolveInfo.activityInfo.name;
            }
        } catch (Throwable ignored) {
        }
        return className;
    }

    /**
     * Executor task carrying one message through the time-window checks in doWork before it is
     * shown or scheduled.
     */
    public static class DispatchTask extends ExceptionReportingTask {
        private Context context;
        private PushMessage message;

        public DispatchTask(Context context, PushMessage message) {
            this.context = context;
            this.message = message;
            taskName = StringDecoder.decode("");
        }

        /**
         * Rich types 0 and 4 are shown at once after reporting 995. Every other rich type goes
         * through the HTML download, which reports its own codes and calls showNotification only
         * on success.
         */
        public static void handleDispatch(Context context, PushMessage msg) {
            NotificationHelper.prepareNotification(context, msg);
            int richType = msg.richType;
            if (richType == 0 || richType == 4) {
                ReportHelper.report(msg.msgId, 995, context);
                NotificationHelper.showNotification(context, msg);
            } else {
                NotificationHelper.prepareDownloadNotification(context, msg);
            }
        }

        @Override
        public void doWork() {
            try {
                // The start and end times come from attachTitle and attachBody. Equal positive
                // times drop the message, and so does an end time set earlier than the start.
                long startTime = DateUtils.parseTime(message.attachTitle);
                long endTime = DateUtils.parseTime(message.attachBody);
                if (startTime > 0 && startTime == endTime) {
                    Logger.ww(StringDecoder.decode(""),
                        StringDecoder.decode(""));
                    return;
                }
                long now = System.currentTimeMillis();
                if (endTime > 0) {
                    if (endTime < startTime) {
                        Logger.e(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                        return;
                    }
                    // An end time already in the past reports 1034 and drops the message without
                    // showing it.
                    if (endTime < now) {
                        Logger.w(StringDecoder.decode(""),
                            message.msgId + StringDecoder.decode(""));
                        ReportHelper.report(message.msgId, 1034, context);
                        return;
                    }
                }
                // A start time at or before now, 0 included, shows the message immediately. If an
                // end time is set, an item is queued with that time and the same computeFlags id
                // showNotification posts under. A future start only queues the message for that
                // time and reports 1035; no end-time item is added on that path.
                if (startTime < now) {
                    handleDispatch(context, message);
                    if (endTime > 0) {
                        NotiScheduleManager.ScheduleItem item =
                            new NotiScheduleManager.ScheduleItem(endTime, NotificationHelper.computeFlags(message));
                        NotiScheduleManager.getInstance().addSchedule(context, item);
                    }
                } else {
                    NotiScheduleManager.ScheduleItem item =
                        new NotiScheduleManager.ScheduleItem(startTime, message, false);
                    NotiScheduleManager.getInstance().addSchedule(context, item);
                    ReportHelper.report(message.msgId, 1035, context);
                }
            } catch (Throwable t) {
                Logger.w(StringDecoder.decode(""),
                    StringDecoder.decode("") + t.getMessage());
            }
        }
    }

    /**
     * Returns an Icon only when the file exists at call time; otherwise, or on any exception, it
     * returns null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static Icon loadIconFromFile(String iconFilePath) {
        try {
            File file = new File(iconFilePath);
            if (file.exists()) {
                return Icon.createWithFilePath(iconFilePath);
            }
            Logger.w(StringDecoder.decode(""),
                StringDecoder.decode("") + iconFilePath);
        } catch (Throwable throwable) {
            Logger.w(StringDecoder.decode(""),
                StringDecoder.decode("") + throwable);
        }
        return null;
    }

    /**
     * The returned Uri is built from the package name and the resource name, not the numeric id.
     * The lookup only confirms that the resource exists. Empty names, missing resources and
     * exceptions give null.
     */
    public static Uri getResourceUri(Context context, String resourceName) {
        try {
            if (!TextUtils.isEmpty(resourceName)) {
                int resID = context.getResources().getIdentifier(resourceName, StringDecoder.decode(""), context.getPackageName());
                if (resID != 0) {
                    Uri uri = Uri.parse(StringDecoder.decode("") + context.getPackageName() + StringDecoder.decode("") + resourceName);
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + uri);
                    return uri;
                } else {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resourceName);
                }
            }
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean applyIcons(Context context, Notification.Builder builder, IconResult smallIconResult, IconResult largeIconResult) {
        boolean smallIconSet = false;
        int smallIconType = smallIconResult.getType();
        if (smallIconType == 102 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setSmallIcon((Icon) smallIconResult.getIcon());
            smallIconSet = true;
        }
        if (!smallIconSet && smallIconType == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setSmallIcon(Icon.createWithBitmap(smallIconResult.getBitmap()));
            smallIconSet = true;
        }
        if (!smallIconSet && smallIconType == 101) {
            boolean canLoad = false;
            try {
                context.getResources().getDrawable(smallIconResult.getResId());
                canLoad = true;
            } catch (Throwable e) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            if (canLoad) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + smallIconResult.getResId());
                builder.setSmallIcon(smallIconResult.getResId());
                smallIconSet = true;
            }
        }

        if (!smallIconSet) {
            return false;
        }

        // The large icon is set from an Icon only on API 23 and up, or from a Bitmap. Any other
        // type leaves the notification without one.
        int type = largeIconResult.getType();
        if (type == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setLargeIcon((Icon) largeIconResult.getIcon());
            }
        } else if (type == 100) {
            builder.setLargeIcon(largeIconResult.getBitmap());
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return true;
    }

    /**
     * Reflectively calls a four-argument method found by name on a class found by name, with the
     * notification as the target. Any Exception is ignored, so the legacy notification can end up
     * with no title or text and no error. createNotification passes a null intent here, and
     * showNotification sets contentIntent afterwards.
     */
    public static void setLatestEventInfoReflect(Notification notification, Context context, String title, String content, PendingIntent contentIntent) {
        Method method;
        try {
            Class<?> clazz = Class.forName(StringDecoder.decode(""));
            method = clazz.getDeclaredMethod(StringDecoder.decode(""), new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
            method.invoke(notification, context, title, content, contentIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only sources with one of two prefixes are downloaded; any other source, or an empty one,
     * gives null. A failed download is logged and also gives null, so callers see null, never an
     * empty string.
     */
    private static String getCachedImagePath(Context context, String imageUrl, int maxSizeBytes) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        if (imageUrl.startsWith(StringDecoder.decode("")) || imageUrl.startsWith(StringDecoder.decode(""))) {
            String imagePath = cacheResourceFile(context, imageUrl, maxSizeBytes);
            if (!TextUtils.isEmpty(imagePath)) {
                return imagePath;
            }
            Logger.ww(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        }
        return null;
    }

    /**
     * Saves the big picture as storageKey plus the URL's trailing segment in the storageKey
     * directory. Unlike cacheResourceFile it never checks for an existing file and downloads again
     * on each call. An invalid URL, a null download or a failed write gives an empty string.
     */
    private static String downloadAndSaveImage(Context context, String imageUrl, String storageKey) {
        if (!AppUtils.isValidVersionString(imageUrl)) {
            Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
            return "";
        }
        Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
        String relativePath = storageKey + AppUtils.getTrailingSegment(imageUrl);
        String absolutePath = FileUtils.getExternalDirectoryPath(context, storageKey) + relativePath;
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + absolutePath);
        byte[] imageData = HttpFetcher.downloadBytesWithBackoff(imageUrl, 5, 5000L, 4);
        if (imageData != null) {
            boolean written = FileUtils.writeBytes(absolutePath, imageData);
            return written ? absolutePath : "";
        }
        return "";
    }
}

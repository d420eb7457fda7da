/*
 * Resolves which Android notification channel and priority a notification should use, and creates
 * the channel when it is missing. applyChannel and applyChannelToNotification wrap their arguments
 * in a ChannelConfig and pass it to resolveChannel. resolveChannel either adopts an existing
 * system channel or normalizes priority, defaults and sound. It then derives a channel id from
 * those settings and calls createChannel, leaving the outcome in the config for NotificationHelper
 * to apply. Channel work needs both the device API and the app's targetSdkVersion to be at least
 * O; below that, only the normalized priority and defaults matter.
 */
package cn.jpush.android.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.AppUtils;

import secured.strings.decoder.StringDecoder;

import java.util.Locale;

/**
 * 通知通道管理工具：负责通道的创建、匹配、分组。
 */
public class NotificationChannels {

    // ==================== 公开静态入口 ====================

    /**
     * 确保基础通道存在。
     */
    public static void initChannels(Context context) {
        // Pre-creates two channels: a low-importance one with no defaults (priority -1 gives
        // IMPORTANCE_LOW), and a default-importance one with all three defaults (7 = sound |
        // vibrate | lights). The ids that ensureChannel returns are ignored.
        ensureChannel(context, -1, 0);
        ensureChannel(context, 0, 7);
    }

    /**
     * 为 Notification.Builder 设置通道和优先级。
     */
    public static void applyChannel(Context context, Notification.Builder builder,
                                     String channelId, CharSequence channelName,
                                     int priority, int defaults, String sound) {
        ChannelConfig c = new ChannelConfig(channelId, channelName, priority, defaults, sound);
        resolveChannel(context, c);  // 解析完毕后 c 同时包含构造参数和解析结果
        NotificationHelper.applyChannelAndPriority(context, builder, c);
    }

    /**
     * 为 Notification 设置通道和优先级。
     */
    public static void applyChannelToNotification(Context context, Notification notification,
                                                   String channelId, CharSequence channelName,
                                                   int priority, int defaults, String sound) {
        ChannelConfig c = new ChannelConfig(channelId, channelName, priority, defaults, sound);
        resolveChannel(context, c);
        // Unlike applyChannel, this path writes the resolved result onto an already built
        // Notification, through applyLegacyDefaults.
        NotificationHelper.applyLegacyDefaults(notification, c);
    }

    /**
     * 解析通道和优先级。
     */
    public static void resolveChannel(Context context, ChannelConfig c) {
        // In quiet hours the requested id, defaults and sound are all dropped and the O lookup is
        // skipped. The code below therefore always derives an id for a silent channel instead of
        // reusing the caller's.
        if (NotificationHelper.isInQuietHours(context)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            c.channelId = "";
            c.defaults = 0;
            c.soundPath = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, an existing channel with the requested id wins. Its id, name,
            // importance and sound are adopted, priority is derived from the importance
            // (IMPORTANCE_LOW gives -1), and nothing is created.
            NotificationChannel channel = getChannel(context, c.channelId);
            if (channel != null) {
                c.channelId = channel.getId();
                c.channelName = channel.getName();
                c.created = true;
                c.priority = convertImportance(c.importance = channel.getImportance());
                c.sound = channel.getSound();
                if (c.sound != null) {
                    c.soundPath = c.sound.getPath();
                }
                return;
            }
        }

        // Min and low priorities never sound, vibrate or light. A normal or higher priority with
        // no defaults and no sound is lowered to -1: for example priority 0, defaults 0 and a null
        // sound end as -1 and IMPORTANCE_LOW.
        if (c.priority == -2 || c.priority == -1) {
            c.defaults = 0;
            c.soundPath = null;
        } else if (c.priority >= 0 && c.defaults == 0 && TextUtils.isEmpty(c.soundPath)) {
            c.priority = -1;
        }

        // 只保留声音、振动、呼吸灯三位
        c.defaults = c.defaults & 7;
        // Priorities 2 and 1 both map to IMPORTANCE_HIGH, so 2 is folded into 1.
        if (c.priority == 2) {
            c.priority = 1;
        }

        // The round trip snaps any priority onto the four values the mapping knows: 5 becomes
        // IMPORTANCE_DEFAULT and then 0.
        c.importance = convertPriority(c.priority);
        c.priority = convertImportance(c.importance);

        // A custom sound that resolves to a Uri replaces the system default sound, so the
        // DEFAULT_SOUND bit is cleared: defaults 7 become 6. If it does not resolve, soundPath is
        // nulled so it cannot enter the derived id.
        c.sound = NotificationHelper.getResourceUri(context, c.soundPath);
        if (c.sound != null) {
            c.defaults = c.defaults & ~Notification.DEFAULT_SOUND;
        } else {
            c.soundPath = null;
        }

        // An id is derived only when the caller gave none. Equal importance, defaults and sound
        // always yield the same id, so repeated calls land on one channel instead of creating new
        // ones.
        if (TextUtils.isEmpty(c.channelId)) {
            c.channelId = buildChannelId(c);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 构建出 channelId 后再查询一次
                NotificationChannel channel = getChannel(context, c.channelId);
                // Only the id and name of the found channel are adopted here. Importance, priority
                // and sound keep the values computed above.
                if (channel != null) {
                    c.channelId = channel.getId();
                    c.channelName = channel.getName();
                    c.created = true;
                    return;
                }
            }
        }

        // The package-specific branch supplies a fixed name. Every other case takes a name picked
        // by priority bucket.
        if (TextUtils.isEmpty(c.channelName)) {
            // 没有通道名时补一个
            if (StringDecoder.decode("").equals(c.channelId) &&
                StringDecoder.decode("").equals(context.getPackageName())) {
                c.channelName = StringDecoder.decode("");
            } else {
                c.channelName = getChannelName(context, c.priority);
            }
        }

        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + c.channelId + StringDecoder.decode("") + c.channelName
                + StringDecoder.decode("") + c.sound);
        // created is false whenever createChannel fails or the device or target SDK is below O.
        c.created = createChannel(context, c.channelId, c.channelName, c.importance, c.defaults, c.sound);
    }

    // ==================== 私有方法 ====================

    private static String ensureChannel(Context context, int priority, int defaults) {
        // Returns the id on success and an empty string otherwise.
        int importance = convertPriority(priority);
        String channelId = StringDecoder.decode("") + importance + StringDecoder.decode("") + defaults;
        String channelName = getChannelName(context, priority);
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + channelId + StringDecoder.decode("") + channelName);
        boolean success = createChannel(context, channelId, channelName, importance, defaults, null);
        return success ? channelId : "";
    }

    private static boolean createChannel(Context context, String channelId, CharSequence channelName,
                                          int importance, int defaults, Uri sound) {
        // Both the device API and the app's targetSdkVersion must be O or higher. Otherwise no
        // channel is created and the caller sees false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
            if (notificationManager == null) {
                Logger.ee(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + channelId);

            // 已有同 id 的通道，仅更新名称，避免创建重复通道
            try {
                // The system keeps the importance, sound and other behaviour of a channel that
                // already exists, so only its name is refreshed, and the call counts as success.
                // If this lookup throws, the error is logged and a new channel is built below.
                NotificationChannel existing = notificationManager.getNotificationChannel(channelId);
                if (existing != null) {
                    existing.setName(channelName);
                    notificationManager.createNotificationChannel(existing);
                    return true;
                }
            } catch (Throwable t) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            }
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            // Android P 以下无法查询分组，直接创建
            try {
                // getNotificationChannelGroup exists only from API 28. Below P the group is
                // therefore treated as missing and recreated each time, named after the app. A
                // failure here leaves the channel ungrouped, but it is still created.
                boolean groupExists = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && notificationManager.getNotificationChannelGroup(StringDecoder.decode("")) != null;
                if (!groupExists) {
                    notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                            StringDecoder.decode(""), AppUtils.getAppName(context)));
                }
                channel.setGroup(StringDecoder.decode(""));
            } catch (Throwable t) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            }

            try {
                // Bit 4 (DEFAULT_LIGHTS) turns on lights and bit 2 (DEFAULT_VIBRATE) turns on
                // vibration. Each setting is guarded on its own, so one failure does not stop the
                // others.
                channel.enableLights((defaults & Notification.DEFAULT_LIGHTS) != 0 ? true : false);
            } catch (Throwable t) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }

            try {
                channel.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0 ? true : false);
            } catch (Throwable t) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }

            try {
                // A custom Uri is used when there is one. With no Uri and no DEFAULT_SOUND bit the
                // channel is made silent. With DEFAULT_SOUND set, the channel keeps the system
                // default sound.
                if (sound != null) {
                    channel.setSound(sound, null);
                } else {
                    if ((defaults & Notification.DEFAULT_SOUND) == 0) {
                        channel.setSound(null, null);
                    }
                }
            } catch (Throwable t) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }

            notificationManager.createNotificationChannel(channel);
            return true;
        } catch (Throwable t) {
            Logger.ee(StringDecoder.decode(""), StringDecoder.decode("") + t);
            return false;
        }
    }

    /**
     * Priority buckets are -2, -1, 1 or 2, and everything else. Each picks a prefix that is
     * lowercased into a string resource name and looked up in the app's own package, so the app
     * can supply its own channel names.
     */
    private static String getChannelName(Context context, int priority) {
        String filePrefix;
        switch (priority) {
            case -2:
                filePrefix = StringDecoder.decode("");
                break;
            case -1:
                filePrefix = StringDecoder.decode("");
                break;
            case 1:
            case 2: {
                filePrefix = StringDecoder.decode("");
                break;
            }
            default:
                filePrefix = StringDecoder.decode("");
                break;
        }

        String channelName = "";
        try {
            String fileName = StringDecoder.decode("") + filePrefix.toLowerCase();

            int id = context.getResources().getIdentifier(fileName, StringDecoder.decode(""), context.getPackageName());
            if (id != 0) {
                channelName = context.getResources().getString(id);
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + channelName + StringDecoder.decode("") + fileName);
            } else {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + fileName);
            }
        } catch (Throwable t) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }

        if (!TextUtils.isEmpty(channelName)) {
            return channelName;
        }

        // This fallback runs only when no non-empty resource was found. If reading the locale
        // throws, the language is treated as a match.
        boolean languageMatches;
        try {
            Locale locale = Locale.getDefault();
            languageMatches = locale.getLanguage().contains(StringDecoder.decode(""));
        } catch (Throwable t) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            languageMatches = true;
        }

        // The fallback names pair up as the resource lookup does: -2 with -1, and 1 with 2.
        switch (priority) {
            case -2:
            case -1: {
                return languageMatches ? StringDecoder.decode("") : StringDecoder.decode("");
            }
            case 1:
            case 2: {
                return languageMatches ? StringDecoder.decode("") : StringDecoder.decode("");
            }
            default: {
                return StringDecoder.decode(languageMatches ? "" : "");
            }
        }
    }

    /**
     * The id is built from importance and defaults, such as 3 and 6, with the sound path appended
     * only when a sound Uri resolved.
     */
    private static String buildChannelId(ChannelConfig c) {
        String channelId = StringDecoder.decode("") + c.importance + StringDecoder.decode("") + c.defaults;
        if (c.sound != null) {
            channelId = channelId + StringDecoder.decode("") + c.soundPath;
        }
        return channelId;
    }

    /**
     * Maps a priority to an importance: 1 and 2 give HIGH, -1 gives LOW, -2 gives MIN, and any
     * other value gives DEFAULT.
     */
    private static int convertPriority(int priority) {
        switch (priority) {
            case 1:
            case 2: {
                return NotificationManager.IMPORTANCE_HIGH;
            }
            case -1: {
                return NotificationManager.IMPORTANCE_LOW;
            }
            case -2: {
                return NotificationManager.IMPORTANCE_MIN;
            }
            default: {
                return NotificationManager.IMPORTANCE_DEFAULT;
            }
        }
    }

    /**
     * Maps an importance back to a priority: MAX and HIGH both give 1, and NONE, UNSPECIFIED or
     * any unknown value give 0.
     */
    private static int convertImportance(int importance) {
        switch (importance) {
            case NotificationManager.IMPORTANCE_MIN: {
                return -2;
            }
            case NotificationManager.IMPORTANCE_LOW: {
                return -1;
            }
            case NotificationManager.IMPORTANCE_MAX:
            case NotificationManager.IMPORTANCE_HIGH: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    @android.annotation.TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel getChannel(Context context, String channelId) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return null;
            }
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
                NotificationChannel channel = notificationManager != null ? notificationManager.getNotificationChannel(channelId) : null;

                if (channel != null) {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + channelId);
                    return channel;
                }

                Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable t) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
        return null;
    }

    // ==================== 内部数据结构 ====================

    /** 封装通道配置参数，在各方法间传递。 */
    public static class ChannelConfig {
        /**
         * Set true only when a matching channel already exists or createChannel succeeds.
         */
        public boolean created;
        public String channelId;
        public CharSequence channelName;
        /**
         * Stays 0 until resolveChannel fills it in.
         */
        public int importance;
        public int priority;
        public int defaults;
        /**
         * Holds the constructor's sound argument, a path to be resolved to a Uri. It is nulled
         * when the sound is dropped or does not resolve.
         */
        public String soundPath;
        /**
         * Set only by resolveChannel, from an existing channel or by resolving soundPath.
         */
        public Uri sound;

        public ChannelConfig(String channelId, CharSequence channelName, int priority, int defaults, String sound) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.priority = priority;
            this.defaults = defaults;
            this.soundPath = sound;
        }

    }
}

/*
 * Reads the app key and channel from the application's manifest meta-data and keeps each one in a
 * static field, so that only a successful lookup avoids the PackageManager on later calls. The key
 * is lower-cased. The channel is first requested from ServiceBridge, and meta-data is read only
 * when that returns null; a meta-data value is then passed through StringCodec.stripPattern. Both
 * getters share getMetaValue, swallow any Throwable and return whatever the cache holds.
 */
package cn.jiguang.codec;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.log2.Logger2;

import guzzle.guzzle.strings.StringDecoder;

import java.util.Locale;

/**
 * 应用元数据安全访问工具类
 * <p>
 * 提供对应用AppKey、Channel等元数据的获取功能，
 * 包含空值检查和异常处理机制
 * </p>
 */
public class AppMetaUtils {
    /**
     * Empty string means not yet loaded. A lookup that finds nothing leaves it empty or null, so
     * the next call tries again.
     */
    private static String cachedAppKey = "";
    /**
     * Null means not yet loaded. A channel that is found but empty stays cached as empty and is
     * not looked up again.
     */
    private static String cachedChannel;

    /**
     * 获取应用AppKey
     * <p>
     * 此方法封装了对AppKey的获取过程，包含空值检查和异常处理，结果会被缓存
     * </p>
     *
     * @param context Android上下文对象
     * @return 应用的AppKey，获取失败时可能为空字符串或null
     */
    public static String getAppKey(Context context) {
        if (TextUtils.isEmpty(cachedAppKey)) {
            try {
                if (context != null) {
                    // 获取带元数据的ApplicationInfo
                    ApplicationInfo applicationInfo = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        // 读取元数据中的AppKey
                        cachedAppKey = getMetaValue(applicationInfo.metaData,
                                StringDecoder.decode(""));
                        if (!TextUtils.isEmpty(cachedAppKey)) {
                            // Lower-cases with the default locale, so the cached key follows the
                            // device locale at the first successful read.
                            cachedAppKey = cachedAppKey.toLowerCase(Locale.getDefault());
                        }
                    }
                } else {
                    // 上下文为空时记录日志
                    Logger2.debug(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                }
            } catch (Throwable e) {
                // 忽略获取过程中的异常
            }
        }
        return cachedAppKey;
    }

    /**
     * Converts whatever type the meta-data entry holds to text, so a numeric entry comes back as
     * its decimal string. A missing key or a null bundle gives null.
     */
    public static String getMetaValue(Bundle metaData, String key) {
        if (metaData != null) {
            Object value = metaData.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * 获取应用渠道信息
     * <p>
     * 此方法优先从服务桥接获取渠道，如果失败则从应用元数据中获取
     * </p>
     *
     * @param context Android上下文对象
     * @return 应用的渠道标识，如果获取失败则返回null
     */
    public static String getChannel(Context context) {
        if (cachedChannel == null && context != null) {
            try {
                // 首先尝试从服务桥接获取
                cachedChannel = ServiceBridge.getServiceString(context);
                
                // Any non-null answer from the bridge, even an empty string, is kept, and
                // meta-data is not read.
                if (cachedChannel != null) {
                    // 从服务桥接获取成功
                    Logger2.debugFile(StringDecoder.decode(""),
                            StringDecoder.decode("") + cachedChannel);
                } else {
                    // 服务桥接失败，从应用元数据获取
                    ApplicationInfo applicationInfo = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        cachedChannel = getMetaValue(applicationInfo.metaData,
                                StringDecoder.decode(""));
                        if (!TextUtils.isEmpty(cachedChannel)) {
                            // Only non-empty values are filtered, because stripPattern turns a
                            // blank value into an empty string.
                            cachedChannel = StringCodec.stripPattern(cachedChannel);
                        }
                    }
                    Logger2.debugFile(StringDecoder.decode(""),
                            StringDecoder.decode("") + cachedChannel);
                }
            } catch (Throwable e) {
                // 忽略获取过程中的异常
            }
        }
        return cachedChannel;
    }
}

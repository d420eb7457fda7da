/*
 * Gathers many one-line static wrappers that forward device, configuration, scheduling, event and
 * crypto calls to other SDK classes, so callers reach them through a single class. It keeps no
 * state of its own. The few methods with their own logic parse a server action code, check the
 * mobile network, gate startup, read two startup flags, and pull numeric status values out of a
 * dispatcher map. Several of these catch failures and fall back to a default value or a logged
 * warning instead of throwing.
 */
package cn.jiguang.report6;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.c.JCoreActionBridge;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.crypto.ChannelProvider;
import cn.jiguang.dispatch.MessageDispatcher;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log.Logger;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.events.EventSender;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.StringUtils2;
import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.NetworkUtils;
import cn.jiguang.wakeup.WakeupManager;

import stringcodec.core.runtime.StringDecoder;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class SdkUtils {
    // Applies the action code found in the given configuration object.
    public static void handleConfig(Context context, JSONObject jSONObject) {
        // getJSONObject throws when the nested object is missing, and a null argument throws too;
        // the catch at the end turns both into a single warning, and no event is sent.
        try {
            JSONObject jSONObject2 = jSONObject.getJSONObject(StringDecoder.decode(""));
            Logger.verbose(StringDecoder.decode(""), StringDecoder.decode("") + jSONObject2);
            // optInt returns the -1 default when the key is missing or its value cannot be read as
            // a number, so both cases end in the early return below.
            int optInt = jSONObject2.optInt(StringDecoder.decode(""), -1);
            if (optInt == -1) {
                Logger.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (optInt == 0) {
                Logger.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                EventSender.sendIntEvent(context, optInt);
            } else if (optInt == 1) {
                Logger.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                EventSender.sendIntEvent(context, optInt);
                WakeupManager.getInstance().sendAck(context, ReportHelper.getLongInfo(context));
                WakeupManager.deleteCacheFile(context, context.getPackageName());
            } else {
                // Every code other than 0 and 1 is only logged; nothing is sent and no file is
                // touched.
                Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + optInt);
            }
        } catch (Exception e) {
            Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public static boolean hasPermission(Context context, String str) {
        return DeviceInfo.isPermissionGranted(context, str);
    }

    public static boolean isAndroidQ(Context context, boolean z, String str) {
        return JConstants.isAndroidQ(context, z, str);
    }

    public static boolean isMobileConnected(Context context) {
        // Returns false without querying the system when the permission check fails, and also when
        // anything in the lookup throws.
        try {
            boolean z = false;
            if (hasPermission(context, StringDecoder.decode(""))) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(StringDecoder.decode(""))).getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active; type 0 is
                // ConnectivityManager.TYPE_MOBILE, so Wi-Fi or other active types give false.
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == 0 && activeNetworkInfo.isConnected()) {
                    z = true;
                }
                return z;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    public static String sanitize(String str) {
        return StringUtils2.hashToHex(str);
    }

    public static byte[] toBytes(String str) {
        return StringUtils2.toBytes(str);
    }

    public static String encode(String str) {
        return StringUtils2.hashStringToHex(str);
    }

    public static String removeSpaces(String str) {
        return StringUtils2.removePatternMatches(str);
    }

    public static boolean canStart(Context context) {
        // Only one path gives false: the isAndroidQ check passes, EventSender.enabled is false,
        // and the permission is denied. For example, isAndroidQ true, enabled false and permission
        // denied logs a local warning and returns false; flipping any one of the three returns
        // true with no log.
        if (!isAndroidQ(context, true, StringDecoder.decode("")) || isMainThreadEnabled() || DeviceInfo.isPermissionGranted(context, StringDecoder.decode(""))) {
            return true;
        }
        Logger.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
        return false;
    }

    public static File getCacheFile(Context context, String str) {
        return FileUtils.getFilesDirFile(context, str);
    }

    public static boolean isFileValid(File file, String str) {
        return FileUtils.writeEncodedToFile(file, str);
    }

    public static String readFileText(File file) {
        return FileUtils.readFileString(file);
    }

    public static String getCachedString(Context context) {
        // Any non-String reply, including null, makes this return null.
        Object value = MessageDispatcher.getInstance().getData(context, StringDecoder.decode(""), 30000);
        return value instanceof String ? (String) value : null;
    }

    public static String getManufacturer(Context context) {
        return ReportHelper.getPackageChannel(context);
    }

    public static String getSdkName() {
        return SdkBootstrap.sdkVersionName;
    }

    public static int getSdkVersionInt() {
        return JConstants.SDK_VERSION_INT;
    }

    public static int getSdkVersionCode() {
        return SdkBootstrap.sdkBuildNumber;
    }

    public static void runOnWorker(Runnable runnable) {
        EventSender.postRunnableDefault(runnable);
    }

    public static void runTask(String str, Runnable runnable) {
        // The name argument is ignored; this behaves exactly like runOnWorker.
        runOnWorker(runnable);
    }

    public static long getAvailableStorage(Context context) {
        return PreferenceStore.getValue(context, ConfigItem.longForcedAlt()).longValue();
    }

    public static ComponentInfo getComponentInfo(Context context, String str, Class<?> cls) {
        return DeviceInfo.getComponentInfo(context, str, cls);
    }

    public static String getMetaData(Context context, String str) {
        return DeviceInfo.getCachedNetworkAddress(context, str);
    }

    // True when either of the two debug flags is set.
    public static boolean isDebugMode() {
        // A null flag counts as false. The result is true when either flag holds Boolean.TRUE and
        // false when both are null or false.
        Boolean debugFlag = SdkBootstrap.initResult;
        if (debugFlag == null || !debugFlag) {
            Boolean secondaryDebugFlag = SdkBootstrap.startResult;
            if (secondaryDebugFlag == null || !secondaryDebugFlag) {
                return false;
            }
        }
        return true;
    }

    public static String getSettingValue(Context context, String str) {
        return DeviceInfo.getCachedImsi(context, str);
    }

    public static String getSettingString(Context context, String str) {
        return DeviceInfo.getCachedSimSerialNumber(context, str);
    }

    public static long getStoredLong(Context context, long j) {
        return ServerTimeSync.adjustToSeconds(context, j);
    }

    public static String getSdkId(Context context) {
        return ReportHelper.getDeviceInfo(context);
    }

    public static long getInstallTime(Context context) {
        return ServerTimeSync.getAdjustedNowSeconds(context);
    }

    public static String getRegistrationId(Context context) {
        return ReportHelper.getSavedString(context);
    }

    public static String getIpAddress() {
        return DeviceInfo.getIpAddress();
    }

    public static String getSimOperator(Context context) {
        return DeviceInfo.getCachedSecureSetting(context);
    }

    public static String getProcessInfo(Context context) {
        return DeviceInfo.getNetworkType(context);
    }

    public static String getPropertyValue(Context context, String str) {
        return DeviceInfo.getCachedImei(context, str);
    }

    public static String getMessageById(Context context, int i) {
        return NetworkUtils.getOperatorBySlot(context, i);
    }

    public static long getCacheDuration() {
        return MessageDispatcher.getInstance().getRegFlags();
    }

    public static String getStateName(int i) {
        return MessageDispatcher.getInstance().getSdkVersionByPriority(i);
    }

    public static String getStateLabel(Context context) {
        return MessageDispatcher.getInstance().getLoginString(context);
    }

    public static byte getCurrentState(Context context) {
        return MessageDispatcher.getInstance().getLoginByte(context);
    }

    public static int getServerStatus() {
        int i = 0;
        try {
            // toString() on the next line runs before the null check, so a null map throws there;
            // the catch then returns 0.
            Map statusBundles = MessageDispatcher.getInstance().getPInfoMap();
            Logger.verbose(StringDecoder.decode(""), StringDecoder.decode("") + statusBundles.toString());
            if (statusBundles != null && statusBundles.containsKey(Integer.valueOf(2))) {
                String string = ((Bundle) statusBundles.get(Integer.valueOf(2))).getString(StringDecoder.decode(""));
                // isDigitsOnly throws on a null value, which ends in 0. It also rejects signs, so
                // "-3" gives 0. An empty string passes this check, but parseInt then throws and i
                // stays 0. "15" gives 15, while a digit string too large for an int makes parseInt
                // throw and also gives 0.
                if (!TextUtils.isDigitsOnly(string)) {
                    return 0;
                }
                i = Integer.parseInt(string);
            }
        } catch (Throwable th) {
        }
        return i;
    }

    public static int getConnectStatus() {
        int i = 0;
        try {
            Map statusBundles = MessageDispatcher.getInstance().getPInfoMap();
            Logger.verbose(StringDecoder.decode(""), StringDecoder.decode("") + statusBundles.toString());
            // Same parsing as getServerStatus but reads the bundle stored under key 23, with the
            // same results: 0 for a missing entry, a non-digit value or any exception.
            if (statusBundles != null && statusBundles.containsKey(Integer.valueOf(23))) {
                String string = ((Bundle) statusBundles.get(Integer.valueOf(23))).getString(StringDecoder.decode(""));
                if (!TextUtils.isDigitsOnly(string)) {
                    return 0;
                }
                i = Integer.parseInt(string);
            }
        } catch (Throwable th) {
        }
        return i;
    }

    public static void runOnMainThread(Runnable runnable) {
        EventSender.postRunnableAlt(runnable);
    }

    public static int getPlatformType(Context context) {
        return ChannelProvider.platformType;
    }

    public static boolean isBackground(Context context) {
        return DeviceInfo.passesLookupCheck(context);
    }

    public static boolean isFeatureEnabled(Context context) {
        Object onEvent = JCoreManager.onEvent(context, StringDecoder.decode(""), 95, null, null);
        // onEvent returns a plain Object; null or any non-Boolean result is read as false.
        return onEvent instanceof Boolean ? ((Boolean) onEvent).booleanValue() : false;
    }

    public static boolean isEventSupported(Context context) {
        Object onEvent = JCoreManager.onEvent(context, StringDecoder.decode(""), 82, null, null);
        return onEvent instanceof Boolean ? ((Boolean) onEvent).booleanValue() : false;
    }

    public static String getRegId(Context context) {
        Pair deviceIdPair = JCoreActionBridge.getDeviceIdPair(context);
        // Returns "" when the pair is null or its first element is blank, so callers never get
        // null from this method.
        return ((deviceIdPair != null) && !StringUtils2.isBlank((String) deviceIdPair.first)) ? (String) deviceIdPair.first : "";
    }

    public static JSONObject mergeJson(Context context, JSONObject jSONObject, String str) {
        return ReportHelper.fillCommonInfo(context, jSONObject, str);
    }

    public static void runDelayed(Runnable runnable, int i) {
        // An empty int array is passed as the trailing varargs, so no extra options go along with
        // the delay i.
        EventSender.postRunnable(runnable, i, new int[0]);
    }

    public static boolean isNetworkReady(Context context) {
        return ServerTimeSync.isRegistered(context);
    }

    public static String getAppKey(Context context) {
        return ReportHelper.getPhoneInfo(context);
    }

    public static void cancelTask(String str) {
        EventSender.sendText(str);
    }

    public static boolean isMainThreadEnabled() {
        return EventSender.enabled;
    }

    public static void reportEventWithString(Context context, String str) {
        JCoreManager.onEvent(context, "", 88, null, null, str);
    }

    public static void reportEventWithObject(Context context, Object obj) {
        JCoreManager.onEvent(context, StringDecoder.decode(""), 39, null, null, obj);
    }

    public static void reportEventWithArgs(Context context, Object obj, Object obj2) {
        JCoreManager.onEvent(context, StringDecoder.decode(""), 15, null, null, obj, obj2);
    }

    public static void reportEventWithBundle(Context context, Bundle bundle) {
        JCoreManager.onEvent(context, StringDecoder.decode(""), 16, null, bundle);
    }

    public static boolean isServiceRunning(Context context, String str) {
        return DeviceInfo.isPermissionRequested(context, str);
    }

    public static long getStartTime(Context context) {
        return ReportHelper.getLongInfo(context);
    }

    public static String decryptWithKey(String str) {
        // Decryption and encryption below both pass SdkBootstrap.baseTag as the key, so they
        // depend on that static field being set when they are called.
        return AesCipher.decrypt(str, SdkBootstrap.baseTag);
    }

    public static String encryptWithKey(String str) {
        return AesCipher.encrypt(str, SdkBootstrap.baseTag);
    }

    public static String getCodeMessage(int i) {
        return NetworkUtils.getNetworkTypeLabel(i);
    }

    public static String getDeviceId(Context context) {
        return ReportHelper.getNetworkInfo(context);
    }
}

/*
 * Wraps every call the push code makes into the core: ids come from DeviceIdProvider and SdkUtils,
 * requests go through RequestManager, and everything else is one JCoreManager.onEvent call with a
 * fixed event number and the arguments that event takes. Callers never touch the core classes
 * themselves, so a change to the core API is made here.
 */
package cn.jpush.android.helper;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.dispatch.RequestManager;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.router.DeviceIdProvider;

/** The push API's way into the core: its ids, its connection, its threads and its command bridge. */
public class JCoreHelper {

    public static void init(Context context) {
        JCoreManager.init(context);
    }

    public static String getAppKey(Context context) {
        return DeviceIdProvider.getAppKey(context);
    }

    public static String getRegistrationID(Context context) {
        return SdkUtils.getRegistrationId(context);
    }

    public static boolean isAuth(Context context) {
        // Counts only a Boolean.TRUE answer as yes; null or any other object gives false.
        // checkSdkBanned works the same way.
        return Boolean.TRUE.equals(JCoreManager.onEvent(context, null, 49, null, null));
    }

    public static boolean checkSdkBanned(Context context) {
        return Boolean.TRUE.equals(JCoreManager.onEvent(context, null, 82, null, null));
    }

    public static void sendRequest(Context context, String sdk, int cmd, int ver, long rid, long timeout, byte[] body) {
        // RequestManager takes the arguments in another order (rid, cmd, ver, body, sdk, timeout),
        // so keep the mapping when editing either side.
        RequestManager.getInstance().sendWithTimeout(context, rid, cmd, ver, body, sdk, timeout);
    }

    public static void sendData(Context context, String sdk, int cmd, int ver, long rid, byte[] body) {
        RequestManager.getInstance().send(context, rid, cmd, ver, body, sdk);
    }

    public static void runActionWithService(Context context, String sdk, String action, Bundle bundle) {
        JCoreManager.onEvent(context, sdk, 10, action, bundle);
    }

    public static void majorExecutor(Context context, String name, Runnable task) {
        // The task rides as the trailing argument; the name goes where the action string goes in
        // runActionWithService.
        JCoreManager.onEvent(context, null, 11, name, null, task);
    }

    public static void futureExecutor(Context context, String name, Runnable task) {
        JCoreManager.onEvent(context, null, 12, name, null, task);
    }

    public static void futureExecutor(Context context, Runnable task) {
        // Passes a null name.
        futureExecutor(context, null, task);
    }

    public static void normalExecutor(Context context, String name, Runnable task) {
        JCoreManager.onEvent(context, null, 75, name, null, task);
    }

    public static Object getDyInfo(Context context, int type) {
        // Returns the core's answer as a raw Object; the caller casts it by type.
        return JCoreManager.onEvent(context, null, 64, null, null, type);
    }

    public static void updateDy(Context context, int type) {
        JCoreManager.onEvent(context, null, 69, null, null, type);
    }

    public static void reportSdkType(Context context, String name, int uiEnable, int systemEnable, int versionCode) {
        JCoreManager.onEvent(context, null, 72, null, null, name, uiEnable, systemEnable, versionCode);
    }

    public static void triggerSceneCheck(Context context) {
        JCoreManager.onEvent(context, null, 48, null, null);
    }
}

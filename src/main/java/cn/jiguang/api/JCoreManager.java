/*
 * The static entry points apps call into the core. Events are forwarded to JCoreInternalHelper's
 * singleton. Init resolves the application context, starts the SDK through SdkBootstrap and,
 * unless the isCallInit flag is already set, posts an init action whose extras hold the app key.
 */
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.internal.JConstants;
import cn.jiguang.internal.JCoreInternalHelper;
import cn.jiguang.router.DeviceIdProvider;
import cn.jiguang.startup.SdkBootstrap;

import stringcodec.runtime.decoder.StringDecoder;

/**
 * The core's public facade: commands go to the command handler (JCoreActionBridge).
 */
public class JCoreManager {

    /**
     * This overload marks the event as not coming from the core by passing fromCore as false.
     */
    public static Object onEvent(Context context, String sdkType, int cmd, String action, Bundle bundle, Object... args) {
        return JCoreInternalHelper.getInstance().onEvent(context, sdkType, cmd, false, action, bundle, args);
    }

    public static Object onEvent(Context context, String sdkType, int cmd, boolean fromCore, String action, Bundle bundle, Object... args) {
        return JCoreInternalHelper.getInstance().onEvent(context, sdkType, cmd, fromCore, action, bundle, args);
    }

    /**
     * The core's init (the push API's init calls it): starts and binds the core's service, then,
     * until a start has gone through, posts the init action with the app key.
     */
    public static void init(Context context) {
        Context app = JConstants.getAppContext(context);
        // When no application context can be found, init does nothing at all, not even the SDK
        // start.
        if (app == null) {
            return;
        }
        SdkBootstrap.initSdk(app);
        // The action is posted only while isCallInit is false, so it is skipped once that flag is
        // set; SdkBootstrap.initSdk still runs on every call.
        if (!JConstants.isCallInit.get()) {
            Bundle extras = new Bundle();
            // Both the extras key and the action name are decoded by StringDecoder; the value is
            // the app key from DeviceIdProvider.
            extras.putString(StringDecoder.decode(""), DeviceIdProvider.getAppKey(app));
            SdkBootstrap.postAction(app, StringDecoder.decode(""), extras);
        }
    }

    public static Context getAppContext(Context context) {
        return JConstants.getAppContext(context);
    }

    public static boolean isTestEnv() {
        return JConstants.isTestEnv();
    }

    public static boolean isInternal() {
        return JConstants.isTestEnv();
    }

    public static boolean getDebugMode() {
        return JConstants.DEBUG_MODE;
    }
}

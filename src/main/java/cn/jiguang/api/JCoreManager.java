package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.internal.JConstants;
import cn.jiguang.internal.JCoreInternalHelper;
import cn.jiguang.startup.SdkBootstrap;

/**
 * The core's public facade: commands go to the command handler (JCoreActionBridge).
 */
public class JCoreManager {

    public static Object onEvent(Context context, String sdkType, int cmd, String action, Bundle bundle, Object... args) {
        return JCoreInternalHelper.getInstance().onEvent(context, sdkType, cmd, false, action, bundle, args);
    }

    public static Object onEvent(Context context, String sdkType, int cmd, boolean fromCore, String action, Bundle bundle, Object... args) {
        return JCoreInternalHelper.getInstance().onEvent(context, sdkType, cmd, fromCore, action, bundle, args);
    }

    /** Makes the core ready in this process: keeps the app context and starts the core's service. */
    public static void init(Context context) {
        Context app = JConstants.getAppContext(context);
        if (app != null) {
            SdkBootstrap.initSdk(app);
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

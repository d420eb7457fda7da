/*
 * Turns an event name and an optional Bundle into a call on the heartbeat, schedule, message or
 * event-sending components. Every handleAction call first runs initSdk. On its first pass with a
 * context, initSdk reports an SDK status event and runs two SdkStarter steps; later calls skip it
 * through the initialized flag.
 */
package cn.jiguang.events;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.dispatch.MessageDispatcher;
import cn.jiguang.dispatch.ScheduleManager;
import cn.jiguang.dispatch.SdkStarter;
import cn.jiguang.log3.Logger2;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.internal.JConstants;

import strings.runtime.decoder.StringDecoder;

public class ActionDispatcher {
    /**
     * Read and written under the class lock held by the synchronized initSdk; once true, nothing
     * here resets it.
     */
    private static boolean initialized;

    private static synchronized void initSdk(Context context) {
        boolean supported;
        // A null context returns without setting the flag, so the next call that has a context
        // still initializes.
        if (initialized || context == null) {
            return;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + SdkBootstrap.sdkVersionName + StringDecoder.decode("") + JConstants.SDK_VERSION_INT);
        // Set before the reporting try block, so a throw there does not cause a retry on the next
        // call.
        initialized = true;
        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + HeartbeatManager.getInstance().getHeartbeatInterval() + StringDecoder.decode("") + "false" + StringDecoder.decode("") + "false" + StringDecoder.decode("") + "false");
            // flag is 2 when JConstants.SDK_NAME is non-empty and 0 otherwise.
            int flag = !TextUtils.isEmpty(JConstants.SDK_NAME) ? 2 : 0;
            if (SdkBootstrap.isSupported()) {
                supported = true;
            } else {
                supported = false;
            }
            // 1 when supported, forced to 2 when the bootstrap build differs from the SDK version
            int result2 = supported ? 1 : 0;
            // For example, a supported bootstrap with build number 300 against SDK_VERSION_INT 310
            // reports 2, not 1.
            if (SdkBootstrap.sdkBuildNumber != JConstants.SDK_VERSION_INT) {
                result2 = 2;
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + flag + StringDecoder.decode("") + result2);
            JCoreManager.onEvent(context, StringDecoder.decode(""), 0x48, true, null, null, StringDecoder.decode(""), Integer.valueOf(flag), Integer.valueOf(result2), Integer.valueOf(SdkBootstrap.sdkBuildNumber));
        } catch (Throwable t) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        // These run outside the try, so they still execute when the status report throws, but only
        // on the pass that first set initialized.
        SdkStarter.checkAndStoreNetworkInfo(context);
        SdkStarter.syncPendingValue(context);
    }

    public static void handleAction(Context context, String event, Bundle bundle) {
        initSdk(context);
        // initSdk has already run at this point, so even an empty event name triggers
        // initialization.
        if (TextUtils.isEmpty(event)) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + event);
        // Stays empty only when there is no bundle, because Bundle.getString returns null for a
        // missing key.
        String action = "";
        if (bundle != null) {
            action = bundle.getString(StringDecoder.decode(""));
        }
        // This branch returns in every case, including when sending throws, so the routing below
        // is never reached for this event.
        if (event.equals(StringDecoder.decode(""))) {
            try {
                Object ko = null;
                if (bundle != null) {
                    ko = bundle.getString(StringDecoder.decode(""));
                }
                EventSender.sendObjectEvent(context, ko);
                return;
            } catch (Throwable t) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
                return;
            }
        }
        // The prefix test comes before the exact matches, so an event that starts with the prefix
        // goes to the heartbeat manager even if it also equals a later name. Names that match
        // nothing fall through with no action.
        if (event.startsWith(StringDecoder.decode(""))) {
            HeartbeatManager.getInstance().sendAction(context, event, bundle);
        } else if (event.equals(StringDecoder.decode(""))) {
            ScheduleManager.getInstance().check(context, true);
        } else if (event.equals(StringDecoder.decode(""))) {
            MessageDispatcher.getInstance().dispatchAction(context, action, bundle);
        } else if (event.equals(StringDecoder.decode(""))) {
            EventSender.applyBundleSettings(context, bundle);
        }
    }
}

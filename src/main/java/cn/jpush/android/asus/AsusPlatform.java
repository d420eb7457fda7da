/*
 * The push API's built-in vendor plugin for the device maker's system push service (rom type 6),
 * named by ThirdPushManager. It drives the push-service client of this tree
 * (cn.jpush.android.registration/report/bind): it registers the app key with the system service
 * and hands the registration id it answers to ThirdPushManager. The system service keeps its own
 * notifications, so clearing, stopping and resuming have nothing to do here.
 */
package cn.jpush.android.asus;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.message2.Callback;
import cn.jpush.android.message2.PushPayload;
import cn.jpush.android.messaging.ThirdPushManager;
import cn.jpush.android.platform.PlatformUtil;
import cn.jpush.android.prefs.PrefsHelper;
import cn.jpush.android.registration.RegistrationHelper;
import cn.jpush.android.report.PushReporter;

public class AsusPlatform extends JThirdPlatFormInterface {

    /**
     * Nothing to prepare; all work starts in register.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public boolean isSupport(Context context) {
        // Returns false when either check fails: the manufacturer match from PlatformUtil or the
        // presence of the system push service.
        return PlatformUtil.isManufacturerMatch(context) && PushReporter.hasPushService(context);
    }

    @Override
    public void register(final Context context, Bundle bundle) {
        // The token comes back through the callback rather than as a return value.
        RegistrationHelper.registerToken(context, JCoreHelper.getAppKey(context), new Callback() {
            @Override
            public void onResult(PushPayload payload) {
                // Only code 0 passes the token on; any other code is dropped with no retry or log
                // here.
                if (payload.code == 0) {
                    // getRomType gives 6, so the token is filed under this plugin's type;
                    // payload.getText() is the registration id.
                    ThirdPushManager.getInstance().reportToken(context, getRomType(context), payload.getText());
                }
            }
        });
    }

    @Override
    public String getToken(Context context) {
        // Answers from PrefsHelper's stored value without asking the system service.
        return PrefsHelper.getStoredValue(context);
    }

    @Override
    public byte getRomType(Context context) {
        return (byte) 6;
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        // Always false for this plugin.
        return false;
    }

    @Override
    public void clearNotification(Context context, int id) {
    }

    @Override
    public void clearAllNotification(Context context) {
    }

    @Override
    public void resumePush(Context context) {
    }

    @Override
    public void stopPush(Context context) {
    }
}

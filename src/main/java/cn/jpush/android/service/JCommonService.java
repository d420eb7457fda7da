/*
 * A bound and started service that routes work to MessageRouter.handleLocalCall in its own
 * process. Binder calls pass target, action and extras straight through: execute returns the
 * router's Bundle to the caller, while onAction drops it. Start intents use this class's name as
 * target and the intent's action, and an intent without an action is ignored.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.android.IDataShare;
import cn.jiguang.router.MessageRouter;

/**
 * The core's service: started and bound by SdkBootstrap. Its binder (IDataShare) and the
 * intents it is started with run actions in the process that holds the core.
 */
public class JCommonService extends Service {

    private final IDataShare.Stub binder = new IDataShare.Stub() {
        @Override
        public Bundle execute(String target, String action, Bundle extras) {
            return MessageRouter.getInstance().handleLocalCall(JCommonService.this, target, action, extras);
        }

        @Override
        public void onAction(String target, String action, Bundle extras) {
            MessageRouter.getInstance().handleLocalCall(JCommonService.this, target, action, extras);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            MessageRouter.getInstance().handleLocalCall(this, getClass().getName(), intent.getAction(), intent.getExtras());
        }
        // START_STICKY lets the system restart the service after its process is killed, with a
        // null intent that the check above skips.
        return START_STICKY;
    }
}

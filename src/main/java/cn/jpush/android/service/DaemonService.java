/*
 * A service with no work; onBind returns null, so a bind gets no interface.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The SDK's daemon service, switched on and off by config2/ComponentManager; it holds nothing. */
public class DaemonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Both methods are empty here, so broadcasts reaching this class itself do nothing and a subclass
 * supplies the behaviour.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/** The app's receiver of wake results (config2/WakeReporter finds the app's subclass). */
public class WakedResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onWakeMap(HashMap<String, Object> wakeMap) {
    }
}

/*
 * Calls SdkBootstrap.dispatchSwitchAction with true and 0 on every broadcast, whatever the intent
 * holds.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.startup.SdkBootstrap;

/**
 * The wake-up alarm's target (AlarmScheduler): wakes the core as the screen turning on does.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkBootstrap.dispatchSwitchAction(context, true, 0L);
    }
}

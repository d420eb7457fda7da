/*
 * Forwards every non-null broadcast intent to JCoreManager.onEvent as command 31, with the other
 * arguments null.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.api.JCoreManager;

/**
 * The core's broadcast receiver (registered at run time by SdkBootstrap): hands each
 * broadcast to the core as command 31.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            JCoreManager.onEvent(context, null, 31, null, null, intent);
        }
    }
}

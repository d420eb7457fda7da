/*
 * Ignores the intent and calls NotiScheduleManager.addSchedule with the application context and
 * null.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.channel.NotiScheduleManager;

/** The alarm of the notification time window: shows what is due and sets the next alarm. */
public class SchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotiScheduleManager.getInstance().addSchedule(context.getApplicationContext(), null);
    }
}

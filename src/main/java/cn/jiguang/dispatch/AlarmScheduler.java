/*
 * Schedules and cancels a broadcast alarm aimed at AlarmReceiver. Both methods return early on API
 * 31+ devices when the app also targets API 31 or higher. scheduleAlarm first updates the
 * heartbeat backoff and then turns its delay into a trigger time. Both methods build the same
 * PendingIntent (request code 0, same explicit intent), so cancelAlarm removes what scheduleAlarm
 * set.
 */
package cn.jiguang.dispatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.service.AlarmReceiver;

import cn.jiguang.log3.Logger2;

import obfuscation.strings.runtime.StringDecoder;

public class AlarmScheduler {
  public static void cancelAlarm(Context context) {
    if (Build.VERSION.SDK_INT >= 31) {
      if (context.getApplicationInfo().targetSdkVersion >= 31) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return;
      }
    }

    try {
      // The request code, intent and flag match those in scheduleAlarm, so the system treats the
      // PendingIntents as equal and cancel removes the scheduled alarm.
      PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(StringDecoder.decode(""));
      alarmManager.cancel(broadcast);
    } catch (Throwable e) {
      Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
    }
  }

  public static void scheduleAlarm(Context context) {
    if (Build.VERSION.SDK_INT >= 31) {
      if (context.getApplicationInfo().targetSdkVersion >= 31) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        return;
      }
    }

    // The backoff is raised before getAlarmDelay is read, so the delay used here already reflects
    // the updated backoff.
    HeartbeatManager.getInstance().increaseBackoff();
    // The delay is in seconds and is converted to milliseconds, e.g. 290 becomes 290000.
    long delay = HeartbeatManager.getInstance().getAlarmDelay() * 1000;
    long triggerAt = System.currentTimeMillis() + delay;
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + delay + StringDecoder.decode(""));

    try {
      PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(StringDecoder.decode(""));
      if (Build.VERSION.SDK_INT >= 19) {
        // Type 0 is the wall-clock wakeup alarm, with a window length of 0 starting at triggerAt.
        alarmManager.setWindow(0, triggerAt, 0, broadcast);
      } else {
        // Below API 19 the alarm repeats, with the same delay used as its interval.
        alarmManager.setInexactRepeating(0, triggerAt, delay, broadcast);
      }
    } catch (Throwable e) {
      Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e);
    }

  }
}

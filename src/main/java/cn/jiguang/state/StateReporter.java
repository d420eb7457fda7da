/*
 * Reports screen/power state either at once or debounced through message 1 on the reporter's
 * handler. Any failure, including in the reporter, is swallowed.
 */
package cn.jiguang.state;

import android.content.Context;
import android.os.Handler;

import cn.jiguang.crash.ScreenStateReporter;

/** Sends the device's screen/power state, through the screen-state reporter. */
public class StateReporter {

    /**
     * @param now   report at once instead of through the reporter's debounce
     * @param delay delay of a debounced report, in ms
     */
    public static void sendPowerState(Context context, boolean now, long delay) {
        try {
            Handler handler = ScreenStateReporter.getHandler();
            if (!now && handler != null) {
                // Dropping the pending message before re-posting means a burst of calls gives one
                // report, delay ms after the last call.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, delay);
            } else {
                // Also taken when the reporter has no handler, even if now is false.
                ScreenStateReporter.reportNow(context);
            }
        } catch (Throwable ignored) {
        }
    }
}

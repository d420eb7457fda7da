/*
 * Singleton that drives a repeating scheduler timer, id 8000, whose period is the heartbeat
 * interval in seconds × 1000. Each tick runs onTimeout. That restarts the core through
 * restartTimer, reports power state, dispatches event 19, forwards through Invoker and flushes the
 * cache. check uses the last refresh time to decide whether to resume normally or run a tick at
 * once. start stores the context that the listener and refresh later use.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import cn.jiguang.bridge.CacheActions;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.log3.Logger2;
import cn.jiguang.scheduler.MessageScheduler;
import cn.jiguang.scheduler.ScheduledTask;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.state.StateReporter;

import protect.runtime.strings.StringDecoder;

public class ScheduleManager {

    private static volatile ScheduleManager instance;
    private Context context;
    /**
     * elapsedRealtime in ms of the last restartTimer or refresh call; 0 until the first one.
     */
    private long lastRefreshTime;
    private static final Object lock = new Object();

    private ScheduleManager() {
    }

    public static ScheduleManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ScheduleManager();
                }
            }
        }
        return instance;
    }

    private void restartTimer(Context ctx) {
        this.lastRefreshTime = SystemClock.elapsedRealtime();
        // The stored boolean flag chooses a full SDK init; otherwise only the core is started.
        if (PreferenceStore.getValue(ctx, ConfigItem.booleanFalseDefault()).booleanValue()) {
            SdkBootstrap.initSdk(ctx);
        } else {
            SdkBootstrap.startCore(ctx);
        }
    }

    private void onTimeout(Context ctx) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        restartTimer(ctx);
        StateReporter.sendPowerState(ctx, false, 0L);
        MessageDispatcher.getInstance().dispatchEvent(ctx, 19, 0, StringDecoder.decode(""));
        Invoker.invokeSafely(ctx, StringDecoder.decode(""), null);
        CacheActions.flush(ctx);
    }

    public void start(Context ctx) {
        this.context = ctx;
        // Both start and refresh schedule repeat id 8000 with the same listener.
        MessageScheduler.getInstance().scheduleRepeat(8000, HeartbeatManager.getInstance().getHeartbeatInterval() * 1000, timeoutListener);
    }

    private ScheduledTask timeoutListener = new ScheduledTask() {
        @Override
        public void handleMessage(Message msg) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + (HeartbeatManager.getInstance().getNextHeartbeatInterval() * 1000));
            onTimeout(context);
        }
    };

    public void check(Context ctx, boolean isAlive) {
        Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
        // Counts as fresh if the time was never recorded or is within the interval plus a 5 s
        // grace. With a 60 s interval, that is 65000 ms after the last refresh. A fresh state with
        // isAlive false only logs and starts no timer.
        if (this.lastRefreshTime <= 0L || SystemClock.elapsedRealtime() <= this.lastRefreshTime + (HeartbeatManager.getInstance().getHeartbeatInterval() + 5) * 1000) {
            if (isAlive) {
                start(ctx);
                restartTimer(ctx);
            } else {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } else {
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
            // A stale refresh restarts the timer and runs one tick immediately instead of waiting
            // a full period.
            start(ctx);
            onTimeout(ctx);
        }
    }

    public void refresh() {
        this.lastRefreshTime = SystemClock.elapsedRealtime();
        // Uses the context saved by start, and calls initSdk without checking the stored flag that
        // restartTimer consults.
        SdkBootstrap.initSdk(this.context);
        MessageScheduler.getInstance().scheduleRepeat(8000, HeartbeatManager.getInstance().getHeartbeatInterval() * 1000, timeoutListener);
    }
}

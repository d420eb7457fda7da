package cn.jiguang.scheduler;

import android.os.Message;

/** A task run by {@link MessageScheduler} when its timer fires. */
public abstract class ScheduledTask {
    /** 1: repeat, 2: run once. */
    public int mode;
    public long interval;

    public void handle(Message msg) {
        handleMessage(msg);
        onTask(msg);
    }

    public void handleMessage(Message msg) {
    }

    public void onTask(Message msg) {
    }
}

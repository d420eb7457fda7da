/*
 * Holds a task's run mode and repeat interval, and passes each delivered Message straight to the
 * subclass's handleMessage.
 */
package cn.jiguang.scheduler;

import android.os.Message;

/**
 * A task the MessageScheduler runs once (mode 2) or every interval ms (mode 1).
 */
public abstract class ScheduledTask {

    public int mode;
    public long interval;

    public void handle(Message msg) {
        handleMessage(msg);
    }

    public abstract void handleMessage(Message msg);
}

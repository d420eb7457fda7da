/*
 * Base for named runnables: run calls execute and logs any Throwable along with the task name, so
 * nothing escapes to the thread that ran it.
 */
package cn.jiguang.tasks;

import cn.jiguang.log3.Logger2;

/**
 * A named task of the core: {@link #run()} runs the one hook {@link #execute()}.
 */
public abstract class TaskCallback implements Runnable {

    /** The task's name, also the name of the pool that runs it when none is given. */
    public String name;

    public TaskCallback() {
    }

    public TaskCallback(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            // A null name shows up as "null" in the log line.
            Logger2.warn("TaskCallback", name + " failed: " + e);
        }
    }

    public abstract void execute();
}

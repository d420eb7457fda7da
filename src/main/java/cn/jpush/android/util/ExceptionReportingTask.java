/*
 * Base for Runnables that route an exception escaping doWork to a reporting handler. run installs
 * the handler on the current thread, calls the subclass's doWork, then clears it. The handler
 * passes the thread and throwable to JCoreManager.onEvent with code 93 and logs the task name,
 * thread name, thread id and exception.
 */
package cn.jpush.android.util;

import cn.jiguang.api.JCoreManager;
import cn.jpush.android.helper.Logger;

import obfuscation.strings.runtime.StringDecoder;

public abstract class ExceptionReportingTask implements Runnable {
    /**
     * Created once per instance in the constructor and reused by every run of this task.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler;
    public String taskName;

    public ExceptionReportingTask(String taskName) {
        this.taskName = taskName;
        this.exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                JCoreManager.onEvent(null, StringDecoder.decode(""), 93, null, null, t, e);
                Logger.e(StringDecoder.decode(""), StringDecoder.decode("")
                        + ExceptionReportingTask.this.taskName + StringDecoder.decode("")
                        + (t != null ? t.getName() : "") + StringDecoder.decode("")
                        + (t != null ? t.getId() : "") + StringDecoder.decode("") + e);
            }
        };
    }

    /**
     * taskName stays null here unless it is assigned later; the handler reads the field when the
     * exception happens, so a later assignment still shows in the log.
     */
    public ExceptionReportingTask() {
            this.exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                JCoreManager.onEvent(null, StringDecoder.decode(""), 93, null, null, t, e);
                Logger.e(StringDecoder.decode(""), StringDecoder.decode("")
                        + taskName + StringDecoder.decode("")
                        + (t != null ? t.getName() : "") + StringDecoder.decode("")
                        + (t != null ? t.getId() : "") + StringDecoder.decode("") + e);
            }
        };
    }

    public abstract void doWork();

    /**
     * The handler applies only to the thread executing run. If doWork throws, the reset below is
     * skipped and the exception leaves run, where this thread's handler receives it unless
     * something above catches it first.
     */
    @Override
    public void run() {
        Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
        doWork();
        // With null set, the thread falls back to its thread group for uncaught exceptions.
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }
}

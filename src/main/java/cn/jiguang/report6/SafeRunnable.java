/*
 * Runs a subclass's work through the Runnable contract while a shared crash hook is installed on
 * the executing thread. Any uncaught exception from execute() is passed to the crash handler and
 * logged with the task's tag and the thread's name and id.
 */
package cn.jiguang.report6;

import cn.jiguang.crash.CrashHandler;
import cn.jiguang.log.Logger;

import stringcodec.core.runtime.StringDecoder;

public abstract class SafeRunnable implements Runnable {
    /**
     * Made once per task in the constructor and reused on every run(), so repeated runs install
     * the same handler object.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler;
    /**
     * Public and never set here, so callers assign it before the task runs; if it is left null,
     * the StringBuilder appends the text "null" in the log line.
     */
    public String tag;

    public SafeRunnable() {
        this.uncaughtHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable th) {
                CrashHandler.getInstance().handleException(thread, th);
                // When the thread argument is null, an empty string stands in for both its name
                // and its id, so the log line is still built without a NullPointerException.
                Logger.error(StringDecoder.decode(""), new StringBuilder().append(StringDecoder.decode("")).append(SafeRunnable.this.tag).append(StringDecoder.decode("")).append(thread != null ? thread.getName() : "").append(StringDecoder.decode("")).append(thread != null ? Long.valueOf(thread.getId()) : "").append(StringDecoder.decode("")).append(th).toString());
            }
        };
    }

    public abstract void execute();

    // Installs the crash handler only while the task body runs.
    public void run() {
        Thread.currentThread().setUncaughtExceptionHandler(this.uncaughtHandler);
        execute();
        // This reset is reached only when execute() returns normally; if it throws, the handler
        // stays installed so the thread's uncaught-exception dispatch can reach it.
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }
}

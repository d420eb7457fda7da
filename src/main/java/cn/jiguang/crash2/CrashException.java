/*
 * Carries the real error as its cause, plus the error source and thread that ExceptionCollector
 * reads. The thread field is transient, so a serialized copy comes back without it.
 */
package cn.jiguang.crash2;

import cn.jiguang.identity2.ErrorSource;

/** Wraps a captured error with where it came from and the thread it concerns. */
public class CrashException extends RuntimeException {
    private final ErrorSource source;
    private final transient Thread thread;

    public CrashException(ErrorSource source, Throwable cause, Thread thread, boolean snapshot) {
        super(cause);
        this.source = source;
        this.thread = thread;
    }

    public ErrorSource getSource() {
        return source;
    }

    public Thread getThread() {
        return thread;
    }
}

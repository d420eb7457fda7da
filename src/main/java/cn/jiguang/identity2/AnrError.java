/*
 * Replaces its own construction-site stack with the blocked thread's stack, so the report shows
 * where that thread is stuck. A null thread keeps the usual trace.
 */
package cn.jiguang.identity2;

/** An application-not-responding state, raised for the thread that is blocked. */
public class AnrError extends RuntimeException {
    private final transient Thread thread;

    public AnrError(String message, Thread thread) {
        super(message);
        this.thread = thread;
        if (thread != null) {
            setStackTrace(thread.getStackTrace());
        }
    }

    public Thread getThread() {
        return thread;
    }
}

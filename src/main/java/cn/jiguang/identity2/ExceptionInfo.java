/*
 * An immutable record built by ExceptionCollector. type is the simple class name, value is the
 * message and module is the package name; value and module may be null.
 */
package cn.jiguang.identity2;

/** One exception of a cause chain: its class, message, thread and frames. */
public class ExceptionInfo {
    private final String type;
    private final String value;
    private final String module;
    private final Long threadId;
    private final StackTrace stackTrace;

    public ExceptionInfo(String type, String value, String module, Long threadId, StackTrace stackTrace) {
        this.type = type;
        this.value = value;
        this.module = module;
        this.threadId = threadId;
        this.stackTrace = stackTrace;
    }

    /** The innermost frame, where the exception was thrown. */
    public StackFrame getTopFrame() {
        // Returns null when there is no trace or no frames. Index 0 is the innermost call because
        // StackTraceFactory keeps Java's stack order.
        if (stackTrace == null || stackTrace.getFrames() == null || stackTrace.getFrames().isEmpty()) {
            return null;
        }
        return stackTrace.getFrames().get(0);
    }

    public String getType() {
        return type;
    }

    public Long getThreadId() {
        return threadId;
    }

    public String getValue() {
        return value;
    }

    public String getModule() {
        return module;
    }

    public StackTrace getStackTrace() {
        return stackTrace;
    }
}

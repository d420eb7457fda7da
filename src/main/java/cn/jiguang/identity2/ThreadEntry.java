/*
 * Snapshot of a thread's id, name, state, priority and daemon flag, taken once in the constructor.
 * It also holds the caller's crashed and current flags and the error source.
 */
package cn.jiguang.identity2;

/** A thread seen when an error was captured. */
public class ThreadEntry {
    private final Long id;
    private final String name;
    private final String state;
    private final Integer priority;
    private final Boolean daemon;
    private final Boolean crashed;
    private final Boolean current;
    private final ErrorSource source;

    /**
     * The thread must be non-null. Its values are read here only, so later changes to the thread
     * are not reflected in the entry.
     */
    public ThreadEntry(Thread thread, boolean crashed, boolean current, ErrorSource source) {
        this.id = thread.getId();
        this.name = thread.getName();
        // The state is kept as the enum constant's name, for example RUNNABLE or BLOCKED.
        this.state = thread.getState().name();
        this.priority = thread.getPriority();
        this.daemon = thread.isDaemon();
        this.crashed = crashed;
        this.current = current;
        this.source = source;
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getState() { return state; }
    public Integer getPriority() { return priority; }
    public ErrorSource getSource() { return source; }
    public Boolean isCrashed() { return crashed; }
    public Boolean isDaemon() { return daemon; }
    public Boolean isCurrent() { return current; }
}

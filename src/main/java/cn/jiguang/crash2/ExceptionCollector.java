/*
 * Builds one ExceptionInfo per throwable in the cause chain, each with frames from
 * StackTraceFactory. A CrashException wrapper is skipped, and its thread id is stamped on every
 * entry. For example, a wrapper around an IOException caused by an EOFException gives IOException
 * then EOFException, both carrying that id.
 */
package cn.jiguang.crash2;

import cn.jiguang.identity2.ExceptionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Lists a throwable and its causes, outermost first; a CrashException stands for its cause. */
public class ExceptionCollector {
    private final StackTraceFactory factory;

    public ExceptionCollector(StackTraceFactory factory) {
        this.factory = factory;
    }

    public List<ExceptionInfo> collect(Throwable throwable) {
        List<ExceptionInfo> infos = new ArrayList<>();
        Long threadId = null;
        if (throwable instanceof CrashException) {
            CrashException crash = (CrashException) throwable;
            if (crash.getThread() != null) {
                threadId = crash.getThread().getId();
            }
            throwable = crash.getCause();
        }
        Set<Throwable> seen = new HashSet<>();
        // The seen set ends the walk at the first throwable met twice, so a cause chain that loops
        // back on itself cannot spin forever.
        while (throwable != null && seen.add(throwable)) {
            Class<?> type = throwable.getClass();
            Package pkg = type.getPackage();
            infos.add(new ExceptionInfo(type.getSimpleName(), throwable.getMessage(), pkg != null ? pkg.getName() : null,
                    threadId, factory.create(throwable.getStackTrace(), throwable.toString())));
            throwable = throwable.getCause();
        }
        return infos;
    }
}

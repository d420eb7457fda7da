/*
 * Takes one snapshot of the live threads through Thread.getAllStackTraces and emits an entry per
 * thread. It flags those whose id is in crashedIds and also the calling thread; a null list flags
 * none.
 */
package cn.jiguang.crash2;

import cn.jiguang.identity2.ThreadEntry;

import java.util.ArrayList;
import java.util.List;

/** Lists the live threads, marking those an error concerns. */
public class ThreadCollector {
    private final StackTraceFactory factory;

    public ThreadCollector(StackTraceFactory factory) {
        this.factory = factory;
    }

    public List<ThreadEntry> collect(List<Long> crashedIds) {
        List<ThreadEntry> entries = new ArrayList<>();
        Thread current = Thread.currentThread();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            boolean crashed = crashedIds != null && crashedIds.contains(thread.getId());
            entries.add(new ThreadEntry(thread, crashed, thread == current, null));
        }
        return entries;
    }
}

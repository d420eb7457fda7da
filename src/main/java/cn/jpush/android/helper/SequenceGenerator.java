/*
 * Starts from the current millisecond count modulo 100000000 and adds 1 atomically per call, e.g.
 * a remainder of 5000 gives 5001, then 5002.
 */
package cn.jpush.android.helper;

import java.util.concurrent.atomic.AtomicLong;

/** The sequence numbers of the push API's requests, unique in a run. */
public class SequenceGenerator {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() % 100000000L);

    public static long nextSequence() {
        return LAST.incrementAndGet();
    }
}

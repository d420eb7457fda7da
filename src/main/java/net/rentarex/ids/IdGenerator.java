/*
 * Builds ids from an optional domain plus a dot and an optional type plus a process-wide counter;
 * for example domain "a" and type "t" on the first call give "a.t1".
 */
package net.rentarex.ids;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

    private static AtomicInteger counter = new AtomicInteger(0);

    public static String generateId(String domain, String type) {
        StringBuilder sb = new StringBuilder(16);
        if (domain != null) {
            sb.append(domain).append('.');
        }
        if (type != null) {
            // The mask keeps the number non-negative after the counter wraps, and only calls with
            // a type advance it.
            sb.append(type).append((counter.incrementAndGet() & 0x7fffffff));
        }
        return sb.toString();
    }
}

/*
 * Keeps one failure record per address in a static map shared by all callers. select filters the
 * given addresses by back-off and orders them by failure count. record clears an address's entry
 * on success, and on each failure adds to its count and sets how long it must wait. The map lives
 * only in memory, so every record is lost when the process ends.
 */
package cn.jiguang.connect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orders gateway addresses by their recent connect results: an address that failed waits out a
 * back-off before it is tried again, and addresses with fewer failures come first.
 */
public class AddressSelector {
    /**
     * The back-off doubles from 30 s per failure and is capped at 10 minutes.
     */
    private static final long BASE_BACKOFF = 30000L;
    private static final long MAX_BACKOFF = 10 * 60000L;
    private static final Map<HostPort, ConnectRecord> records = new ConcurrentHashMap<>();

    /** @param now the current time, or 0 to keep addresses still in their back-off */
    public static Set<HostPort> select(Context context, LinkedHashSet<HostPort> addresses, long now) {
        List<HostPort> list = new ArrayList<>();
        if (addresses != null) {
            for (HostPort hp : addresses) {
                ConnectRecord r = records.get(hp);
                // Addresses whose back-off ends after now are dropped; passing 0 skips this filter
                // entirely.
                if (now > 0 && r != null && r.expireTime > now) {
                    continue;
                }
                list.add(hp);
            }
        }
        // Collections.sort is stable, so addresses with equal failure counts keep their order from
        // the input set.
        Collections.sort(list, (a, b) -> Integer.compare(failures(a), failures(b)));
        return new LinkedHashSet<>(list);
    }

    private static int failures(HostPort hp) {
        ConnectRecord r = records.get(hp);
        return r == null ? 0 : r.retryCount;
    }

    /** @param result 1 for a connection made, otherwise a failure */
    public static void record(Context context, HostPort address, int result, long elapsed) {
        if (address == null) {
            return;
        }
        // The map key is a new HostPort built from host and port, not the caller's object.
        HostPort key = new HostPort(address.host, address.port);
        if (result == 1) {
            // A success deletes the record, so the address's failure count and back-off start
            // again from zero.
            records.remove(key);
            return;
        }
        ConnectRecord r = records.get(key);
        if (r == null) {
            r = new ConnectRecord(key);
            r.createTime = System.currentTimeMillis();
            records.put(key, r);
        }
        r.retryCount++;
        r.type = result;
        // The shift is capped at 5. Failures 1 to 5 wait 30, 60, 120, 240 and 480 seconds; from
        // the 6th on, 960 s is clamped to the 600 s maximum.
        r.expireTime = System.currentTimeMillis() + Math.min(MAX_BACKOFF, BASE_BACKOFF << Math.min(r.retryCount - 1, 5));
    }
}

/*
 * A lazily created singleton holding the application context. It keeps the IP-family flag, a
 * rolling list of the last ten failure records and the last policy server. fetchPolicy runs
 * GatewayConnector on its own daemon thread and waits a bounded time for its answer. getPayload
 * builds the probe request from the uid, the hosts tried, the stored records and the last server,
 * encoded by UdpTransport. updateFlags records the family through LevelManager, and queryFlags
 * reads it back from there.
 */
package cn.jiguang.connect;

import android.content.Context;

import cn.jiguang.connectivity.LevelManager;
import cn.jiguang.dispatch.CodedException;
import cn.jiguang.report4.ReportHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * State of the gateway lookup: the IP-family preference, the recent connect failures and the
 * UDP policy probe (its request and the bounded wait for its answer).
 */
public class LocationReporter {
    private static final int MAX_RECORDS = 10;
    private static volatile LocationReporter instance;

    /**
     * The application context is kept when there is one, so the singleton does not hold on to an
     * Activity.
     */
    public final Context context;
    private final LinkedList<JSONObject> records = new LinkedList<>();
    private volatile int flags;
    private HostPort policyServer;

    private LocationReporter(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static LocationReporter getInstance(Context context) {
        // Double-checked locking; the volatile field makes sure other threads never see a
        // half-built instance.
        if (instance == null) {
            synchronized (LocationReporter.class) {
                if (instance == null) {
                    instance = new LocationReporter(context);
                }
            }
        }
        return instance;
    }

    /** Whether a stale DNS answer may be refreshed in the background. */
    public boolean isSupported() {
        return true;
    }

    /** Runs the UDP policy probe and waits at most {@code timeout} ms for its answer. */
    public ReportPolicy fetchPolicy(long timeout) {
        FutureTask<Object> task = new FutureTask<Object>(new GatewayConnector(this));
        Thread t = new Thread(task, "policy-probe");
        // A daemon thread does not keep the process alive if the probe hangs after the wait is
        // over.
        t.setDaemon(true);
        t.start();
        try {
            Object result = task.get(timeout, TimeUnit.MILLISECONDS);
            return result instanceof ReportPolicy ? (ReportPolicy) result : null;
        } catch (Throwable e) {
            // On a timeout, interruption or error, the task is cancelled with an interrupt and
            // null is returned; a result that is not a ReportPolicy also gives null.
            task.cancel(true);
            return null;
        }
    }

    /** The probe request: the uid, the hosts already tried and the recent failures. */
    public byte[] getPayload(Set<String> hosts) throws CodedException {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", ReportHelper.getLongInfo(context));
            // A null host set becomes an empty JSON array rather than a missing field.
            json.put("hosts", new JSONArray(hosts == null ? new java.util.ArrayList<String>() : hosts));
            // The records are copied under the same lock that saveRecord takes, so the list cannot
            // change while the array is being built.
            synchronized (records) {
                json.put("records", new JSONArray(records));
            }
            if (policyServer != null) {
                json.put("last", policyServer.toString());
            }
            return UdpTransport.encodePayload("UG", json.toString());
        } catch (Throwable e) {
            // Every failure, whether in JSON building or in encoding, surfaces as CodedException
            // with code 2 and the error's text.
            throw new CodedException(2, String.valueOf(e));
        }
    }

    /** The IP-family preference for the address pool (0..3). */
    public int queryFlags() {
        return LevelManager.getInstance().resolveLevel(flags);
    }

    public void updateFlags(boolean ipv4) {
        // True maps to flag 0 and false to flag 3; the value is also handed to LevelManager so it
        // persists there.
        flags = ipv4 ? 0 : 3;
        LevelManager.getInstance().recordLevel(context, flags);
    }

    /** Keeps a failed probe (kind 1) or connect (kind 2) for the next probe request. */
    public void saveRecord(int kind, String host, int port, long time, long elapsed, int code) {
        try {
            JSONObject r = new JSONObject();
            r.put("kind", kind);
            r.put("host", host);
            r.put("port", port);
            r.put("time", time);
            r.put("elapsed", elapsed);
            r.put("code", code);
            synchronized (records) {
                records.add(r);
                // Only the newest ten records are kept; once an eleventh arrives, the oldest is
                // dropped.
                while (records.size() > MAX_RECORDS) {
                    records.removeFirst();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** The policy server that answered last. */
    public void addRecord(HostPort server) {
        // A null server is ignored, so the last known server is kept.
        if (server != null) {
            policyServer = server;
        }
    }
}

/*
 * Singleton that tracks outgoing session requests in a map keyed by sequence number. send records
 * a request without a timer, while sendWithTimeout also stamps the send time and schedules a
 * one-shot timer with id sequence + 100000. When that timer fires, the listener posts the sequence
 * back in a Bundle through HeartbeatManager.sendAction. cancel and handleMissing remove entries,
 * and checkTimeouts resends timed entries that still have time left. Every method reads or writes
 * the same plain HashMap.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.connect.UdpTransport;
import cn.jiguang.log3.Logger2;
import cn.jiguang.protocol.PacketBuilder;
import cn.jiguang.scheduler.MessageScheduler;
import cn.jiguang.scheduler.ScheduledTask;
import cn.jiguang.util2.DeviceInfo;

import protect.runtime.strings.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public class RequestManager {
    private static volatile RequestManager instance;
    private static final Object lock = new Object();

    /**
     * Holds entries that send and sendWithTimeout add; cancel and handleMissing remove them, and
     * getPending reads them.
     */
    private Map<Long, PendingRequest> pending;

    /**
     * Counter read only by nextSequence, which pre-increments it, so the first value returned is
     * 2.
     */
    private static long sequence = 1;

    private RequestManager() {
        pending = new HashMap<Long, PendingRequest>();
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a session packet from the request's command, version, id and payload, with a fixed
     * trailing 0.
     */
    private byte[] buildPacket(Context ctx, PendingRequest req) {
        return PacketBuilder.buildSessionPacket(ctx, req.command, req.version, req.requestId, req.payload, 0L);
    }

    /**
     * Wraps before the value reaches Integer.MAX_VALUE: once the increment reaches that value it
     * resets to 1. This gives ack sequences to SdkActionManager; the send paths here take theirs
     * from UdpTransport.
     */
    public static long nextSequence() {
        sequence = sequence + 1;
        if (sequence >= Integer.MAX_VALUE) {
            sequence = 1;
        }
        return sequence;
    }

    public PendingRequest getPending(long sequence) {
        return pending.get(sequence);
    }

    /**
     * Entries not flagged hasTimeout are skipped. Elapsed time is nanoTime difference / 1,000,000,
     * in ms. An entry is resent only when at least 10000 ms of its timeout remain. For example,
     * timeout 30000 and elapsed 5000 leave 25000, so it is resent; the default 10000 with elapsed
     * 1 leaves 9999, so it is only logged.
     */
    public void checkTimeouts(Context ctx) {
        if (pending.isEmpty()) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            for (Map.Entry<Long, PendingRequest> entry : this.pending.entrySet()) {
                if (entry.getValue().hasTimeout) {
                    long elapsed = (System.nanoTime() - entry.getValue().sentTime) / 1000000L;
                    if (entry.getValue().timeout - elapsed >= 10000L) {
                        entry.getValue().incrementRetry();
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + entry.getValue());
                        HeartbeatManager.getInstance().getConnection().getPacket()
                                .send(buildPacket(ctx, entry.getValue()));
                    } else {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + elapsed + StringDecoder.decode("") + entry.getValue().timeout);
                    }
                }
            }
        }
    }

    /**
     * An unknown id is a no-op. The scheduler timer is cancelled only for hasTimeout requests,
     * using the same +100000 offset that sendWithTimeout schedules with.
     */
    public void cancel(Context ctx, long timerId) {
        PendingRequest request = pending.remove(timerId);
        if (request != null) {
            if (request.hasTimeout) {
                MessageScheduler.getInstance().cancel((int) (timerId + 100000L));
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + request);
        }
    }

    /**
     * A sequence already pending makes this return without sending or overwriting. Otherwise the
     * request is stored even when the heartbeat is not running, so it stays tracked after an
     * offline attempt. The warning text then differs by network state.
     */
    public void send(Context ctx, long type, int cmd, int action, byte[] data, String lib) {
        long sequence = UdpTransport.nextSequence(ctx);
        if (pending.containsKey(sequence)) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        PendingRequest request = new PendingRequest(type, lib, cmd, action, sequence, 0L, data);
        if (HeartbeatManager.getInstance().isRunning()) {
            HeartbeatManager.getInstance().getConnection().getPacket().send(buildPacket(ctx, request));
        } else {
            boolean connected = DeviceInfo.isNetworkConnected(ctx);
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(!connected ? "" : ""));
        }
        pending.put(sequence, request);
    }

    public void sendWithTimeout(Context ctx, long type, int cmd, int action, byte[] data, String lib, long timeout) {
        long sequence;
        PendingRequest request;
        // Command 10 reuses type as the sequence and skips the duplicate check, so an existing
        // entry with that key is replaced by the put below.
        if (cmd == 10) {
            sequence = type;
        } else {
            sequence = UdpTransport.nextSequence(ctx);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            if (pending.containsKey(sequence)) {
                Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        }
        // A zero or negative timeout falls back to 10000 ms.
        if (timeout <= 0L) {
            timeout = 10000L;
        }
        request = new PendingRequest(type, lib, cmd, action, sequence, timeout, data);
        if (HeartbeatManager.getInstance().isRunning()) {
            HeartbeatManager.getInstance().getConnection().getPacket().send(buildPacket(ctx, request));
        } else {
            boolean connected = DeviceInfo.isNetworkConnected(ctx);
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(!connected ? "" : ""));
        }
        // checkTimeouts measures elapsed time from this stamp, which is taken after the send
        // attempt.
        request.sentTime = System.nanoTime();
        pending.put(sequence, request);

        // The timer id is the sequence + 100000, which the listener subtracts again; cancel must
        // use the same offset.
        MessageScheduler.getInstance().scheduleOnce((int) (sequence + 100000L), timeout, timeoutListener);
    }

    /**
     * Takes a sequence. An unknown or already cancelled sequence only logs a warning; a known one
     * is removed before its action, uid and command are dispatched as a timeout.
     */
    public void handleMissing(Context ctx, long timerId) {
        PendingRequest request = pending.remove(timerId);
        if (request == null) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + timerId);
        } else {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + request);
            MessageDispatcher.getInstance().dispatchTimeout(ctx, request.action, request.uid, request.command);
        }
    }

    /**
     * Hands the recovered sequence to HeartbeatManager as an action with the application context,
     * rather than touching the pending map here.
     */
    private ScheduledTask timeoutListener = new ScheduledTask() {
        @Override
        public void handleMessage(Message msg) {
            // Timer ids are the request sequence offset by 100000
            long sequence = msg.what - 100000;
            Bundle data = new Bundle();
            data.putLong(StringDecoder.decode(""), sequence);
            HeartbeatManager.getInstance().sendAction(JCoreManager.getAppContext(null), StringDecoder.decode(""), data);
        }
    };
}

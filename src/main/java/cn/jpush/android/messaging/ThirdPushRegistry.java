/*
 * Tracks one pending registration upload per third-party push type, sends it over the core channel
 * and retries it on failure. register submits a new request unless one with the same type and
 * regId is already waiting, and a new submission replaces any earlier request of that type. The
 * result callbacks locate a request by its sequence id. On success the regId and an upload flag
 * are persisted and ThirdPushManager is notified; on failure or error the request is resent until
 * its retries run out, then dropped. All of this shares one map held by a lazily created
 * singleton.
 */
package cn.jpush.android.messaging;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.helper.SequenceGenerator;
import cn.jpush.android.local.JPushConstants;

import cn.jpush.android.y.PacketEncoder;

import encrypted.strings.codec.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public class ThirdPushRegistry {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ThirdPushRegistry instance;
    /**
     * Keyed by push type, so at most one request per type is tracked; a newer submission for the
     * same type overwrites the older one.
     */
    private Map<Byte, PendingRequest> pendingRequests = new HashMap<>();

    private ThirdPushRegistry() {
    }

    /**
     * Linear scan by request id because the map is keyed by type; returns null when no tracked
     * request has that id, for example after it succeeded or was dropped.
     */
    private PendingRequest findRequest(long requestId) {
        for (Map.Entry<Byte, PendingRequest> entry : pendingRequests.entrySet()) {
            if (entry.getValue().requestId == requestId) {
                return entry.getValue();
            }
        }

        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        return null;
    }

    public static ThirdPushRegistry getInstance() {
        if (instance == null) {
            synchronized (ThirdPushRegistry.class) {
                if (instance == null) {
                    instance = new ThirdPushRegistry();
                }
            }
        }
        return instance;
    }

    private synchronized void sendRequest(Context context, PendingRequest request) {
        // Sends the stored payload under the request's original id each time, so retries keep the
        // id that findRequest matches on.
        JCoreHelper.sendRequest(context, StringDecoder.decode(""), 27, 1, request.requestId, 10000L, request.payload);
    }

    private void submitRequest(Context context, byte type, String regId) {
        // Each submission gets a fresh sequence id, so callbacks carrying a replaced request's old
        // id find nothing.
        long requestId = SequenceGenerator.nextSequence();
        Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + regId + StringDecoder.decode("") + requestId + StringDecoder.decode("") + type);
        byte[] payload = PacketEncoder.buildStringBytePacket(regId, type);
        PendingRequest request = new PendingRequest(type, regId, requestId, payload);

        // Stored before sending so that a callback for this id can find the request.
        pendingRequests.put(type, request);

        sendRequest(context, request);
    }

    public synchronized void register(Context context, byte type, String regId) {
        // type 0 is not a valid platform
        if (type == 0) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        // A missing TCP connection is only reported with code 1109; the request is still submitted
        // below.
        if (!JPushConstants.isTcpConnected()) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            ReportHelper.report(StringDecoder.decode(""), 1109, context);
        }

        // Submits when nothing is pending for this type or the pending regId differs. Example:
        // with type 1 pending for "a", register(1, "a") just logs, while register(1, "b") replaces
        // it. TextUtils.equals treats two nulls as equal.
        if (!pendingRequests.containsKey(type) || !TextUtils.equals(pendingRequests.get(type).regId, regId)) {
            submitRequest(context, type, regId);
            return;
        }

        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public void onSuccess(Context context, long requestId) {
        PendingRequest request = findRequest(requestId);
        Logger.ii(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + request);

        if (request != null) {
            // Persists the regId and marks it uploaded under keys derived from the type, then
            // removes the pending entry.
            Sp.set(context, Key.ThirdPush_RegID(request.type).set(request.regId));
            Sp.set(context, Key.ThirdPush_RegUpload(request.type).set(Boolean.TRUE));
            pendingRequests.remove(request.type);

            // The type is widened to int for ThirdPushManager, which receives the confirmed regId.
            ThirdPushManager.getInstance().reportEvent(context, (int) request.type, request.regId);
        }
    }

    public void onFailure(Context context, long requestId, int errorCode) {
        PendingRequest request = findRequest(requestId);
        Logger.ii(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + errorCode + StringDecoder.decode("") + request);
        if (request != null) {
            // retryCount starts at 0, so a request is sent once plus up to three retries. That is
            // four sends in total, and the request is dropped on the fourth failure.
            if (request.retryCount < 3) {
                request.retryCount += 1;
                sendRequest(context, request);
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                pendingRequests.remove(request.type);
            }
        }
    }

    public void onError(Context context, long requestId) {
        PendingRequest request = findRequest(requestId);
        Logger.ii(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + request);
        if (request != null) {
            // Same rule as onFailure on the same retryCount, so failures and errors together count
            // toward the three retries.
            if (request.retryCount < 3) {
                request.retryCount += 1;
                sendRequest(context, request);
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                pendingRequests.remove(request.type);
            }
        }
    }

    /**
     * Keeps the encoded payload and the matching id, so a retry can be resent without re-encoding.
     */
    public class PendingRequest {
        public byte type;
        public String regId;
        public long requestId;
        public byte[] payload;
        public int retryCount;

        public PendingRequest(byte type, String regId, long requestId, byte[] payload) {
            this.type = type;
            this.regId = regId;
            this.requestId = requestId;
            this.payload = payload;
            this.retryCount = 0;
        }

        @Override
        public String toString() {
            return StringDecoder.decode("") + type +
                    StringDecoder.decode("") + regId + '\'' +
                    StringDecoder.decode("") + requestId +
                    StringDecoder.decode("") + retryCount +
                    '}';
        }
    }
}

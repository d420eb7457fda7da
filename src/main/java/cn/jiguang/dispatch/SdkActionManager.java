/*
 * Reports registered dispatch actions whose SDK version differs from the one last stored in
 * preferences. For each such action, sendAction emits an event with a sequence from
 * RequestManager.nextSequence and remembers the sequence → action type mapping. onAck removes the
 * mapping and stores the version MessageDispatcher resolves, so the action is not reported again.
 * onAckError and onAckTimeout drop the mapping without storing anything, so the next
 * registerActions resends it. hasPendingActions applies the same version test without sending.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.JDispatchAction;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.router.CapabilityChecker;
import cn.jiguang.events.EventSender;
import cn.jiguang.log3.Logger2;
import cn.jiguang.protocol.PacketBuilder;

import protect.runtime.strings.StringDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkActionManager {

    private static volatile SdkActionManager instance;
    /**
     * Sequence → action type for sends awaiting an ack; each ack callback removes its entry.
     */
    private Map<Long, String> pendingActions;
    private static final Object lock = new Object();

    public SdkActionManager() {
        this.pendingActions = new HashMap<Long, String>();
    }

    public static SdkActionManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SdkActionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the SDK version only when it is non-empty and differs from the stored value; ""
     * means nothing to report. For example, stored "2.1" and SDK "2.2" give "2.2", while SDK "2.1"
     * or an empty SDK version gives "".
     */
    private String resolveVersion(Context ctx, String actionType, String sdkVersion) {
        String version = PreferenceStore.getValue(ctx, ConfigItem.stringWithSuffix(actionType));
        if (!TextUtils.isEmpty(sdkVersion) && !sdkVersion.equals(version)) {
            return sdkVersion;
        }
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + actionType + StringDecoder.decode("") + (TextUtils.isEmpty(sdkVersion) ? StringDecoder.decode("") : sdkVersion));
        return "";
    }

    private void sendAction(Context ctx, short userCtrlProperty, String version, String actionType) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + actionType + StringDecoder.decode("") + userCtrlProperty + StringDecoder.decode("") + version);
        long seq = RequestManager.nextSequence();
        // The packet carries the action's user-control property, a fixed 1 and the version; it
        // goes out as event type 26 with a 10000 ms timeout.
        byte[] data = PacketBuilder.buildAck(userCtrlProperty, (short) 1, version);
        EventSender.sendBinaryEvent(ctx, StringDecoder.decode(""), 26, 0, seq, 10000L, data);
        pendingActions.put(seq, actionType);
    }

    /**
     * A null context only logs; null action entries are skipped. Only actions whose version passes
     * resolveVersion are sent.
     */
    public void registerActions(Context ctx) {
        if (ctx == null) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            ConcurrentHashMap<String, JDispatchAction> registry = MessageDispatcher.actions;
            if (registry != null && !registry.isEmpty()) {
                for (Map.Entry<String, JDispatchAction> entry : registry.entrySet()) {
                    JDispatchAction action = entry.getValue();
                    if (action != null) {
                        String actionType = entry.getKey();
                        String sdkVersion = action.getSdkVersion(actionType);
                        sdkVersion = resolveVersion(ctx, actionType, sdkVersion);
                        if (!TextUtils.isEmpty(sdkVersion)) {
                            short prop = action.getUserCtrlProperty(actionType);
                            sendAction(ctx, prop, sdkVersion, actionType);
                        }
                    }
                }
            }
        }
    }

    public void onAck(Context ctx, long seq) {
        String actionType = pendingActions.remove(seq);
        if (!TextUtils.isEmpty(actionType)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + seq + StringDecoder.decode("") + actionType);
            // What gets stored is the version MessageDispatcher resolves now, not the version that
            // was sent. An empty result stores nothing, so the action is reported again later.
            String state = MessageDispatcher.getInstance().resolveVersion(actionType, "");
            if (TextUtils.isEmpty(state)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + actionType);
            } else {
                PreferenceStore.putAll(ctx,
                        new ConfigItem[]{ConfigItem.stringWithSuffix(actionType).setValue(state)});
            }
        } else {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + seq);
        }

        // Runs even for an unknown sequence, and fires only once no acks remain outstanding and
        // CapabilityChecker reports nothing available.
        if (this.pendingActions != null && this.pendingActions.isEmpty() && !CapabilityChecker.getInstance().isAnyAvailable(ctx)) {
            HeartbeatManager.getInstance().sendAction(ctx, StringDecoder.decode(""), null);
        }
    }

    /**
     * Drops the mapping and persists nothing, so the stored version stays unchanged and the action
     * is resent by the next registerActions.
     */
    public void onAckError(Context ctx, long seq, int errorCode) {
        String actionType = pendingActions.remove(seq);
        if (!TextUtils.isEmpty(actionType)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + seq + StringDecoder.decode("") + actionType + StringDecoder.decode("") + errorCode);
            String state = MessageDispatcher.getInstance().resolveVersion(actionType, "");
            if (TextUtils.isEmpty(state)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + actionType);
            }
        } else {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + seq);
        }
    }

    /**
     * Same as an error: the mapping is discarded, leaving the action eligible for resending.
     */
    public void onAckTimeout(Context ctx, long seq) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + seq);
        pendingActions.remove(seq);
    }

    /**
     * Returns true at the first non-null action that registerActions would send. A null context,
     * an empty registry or no differing version gives false.
     */
    public boolean hasPendingActions(Context ctx) {
        if (ctx == null) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        ConcurrentHashMap<String, JDispatchAction> registry = MessageDispatcher.actions;
        if (registry != null && !registry.isEmpty()) {
            for (Map.Entry<String, JDispatchAction> entry : registry.entrySet()) {
                JDispatchAction action = entry.getValue();
                if (action != null) {
                    String actionType = entry.getKey();
                    String sdkVersion = action.getSdkVersion(actionType);
                    sdkVersion = resolveVersion(ctx, actionType, sdkVersion);
                    if (!TextUtils.isEmpty(sdkVersion)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}

/*
 * Wraps JCoreManager.onEvent in typed helpers. Each method picks a fixed command code, usually
 * resolves a target string, and passes its arguments by position or packs them into a Bundle.
 * applyBundleSettings is the method here that changes state: it stores enabled and mode from a
 * Bundle and, when enabled, nudges the heartbeat and wakeup managers. submit runs tasks on the
 * worker named by the last setup call. The data getters convert the untyped onEvent result and
 * substitute null or 1 when the result has another type.
 */
package cn.jiguang.events;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.log3.Logger2;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.wakeup.WakeupManager;

import strings.runtime.decoder.StringDecoder;

import java.util.Map;

public class EventSender {
    /**
     * Set from a Bundle by applyBundleSettings, which derives mode from this flag when the bundle
     * gives -1.
     */
    public static boolean enabled;
    public static int mode;
    /**
     * Null until setup is called; submit passes whatever value is stored at the time of the call.
     */
    private static String workerName;

    /** Names the worker thread that submitted tasks run on. */
    public static void setup(String name) {
        workerName = name;
    }

    public static void submit(Runnable task) {
        TaskExecutor.execute(workerName, task);
    }

    public static void sendSimpleEvent(Context context) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x26, null, null);
    }

    public static void sendIntEvent(Context context, int value) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x39, null, null, Integer.valueOf(value));
    }

    public static void sendLongEvent(Context context, long value) {
        // Zero and negative values are dropped without sending an event.
        if (value > 0) {
            String target = StringDecoder.decode("");
            JCoreManager.onEvent(context, target, 0x25, null, null, Long.valueOf(value));
        }
    }

    public static void sendLongStringEvent(Context context, long value, String first, String second) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x23, null, null, Long.valueOf(value), first, second);
    }

    public static void applyBundleSettings(Context context, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String key = StringDecoder.decode("");
        // getBoolean and getInt default to false and 0 when a key is missing, so a bundle lacking
        // both keys disables sending and sets mode 0.
        enabled = bundle.getBoolean(key);
        String key2 = StringDecoder.decode("");
        mode = bundle.getInt(key2);
        // -1 means the mode follows the enabled flag
        if (mode == -1) {
            // For example, -1 with enabled true becomes mode 1, and -1 with enabled false becomes
            // mode 0.
            mode = enabled ? 1 : 0;
        }
        String tag = StringDecoder.decode("");
        Logger2.debug(tag, StringDecoder.decode("") + enabled + StringDecoder.decode("") + mode);
        if (enabled) {
            // The backoff is reset only when the current heartbeat interval is at least 120; the
            // pending wake retry below runs either way.
            if (HeartbeatManager.getInstance().getHeartbeatInterval() >= 120) {
                HeartbeatManager.getInstance().resetBackoff();
            }
            WakeupManager.getInstance().retryPendingWake(context);
        }
    }

    public static void sendObjectEvent(Context context, Object value) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x27, null, null, value);
    }

    public static void sendStringEvent(Context context, String value) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x24, null, null, value);
    }

    /**
     * Always takes the primary path, which sends command 0x11.
     */
    public static void sendBinaryEvent(Context context, String target, int code, int subCode, long firstValue, long secondValue, byte[] payload) {
        sendBinaryEventInternal(context, target, code, subCode, firstValue, secondValue, payload, true);
    }

    /**
     * Packs the five values under decoded keys into a new Bundle sent as the event payload;
     * primary selects command 0x11, otherwise 0x10.
     */
    private static void sendBinaryEventInternal(Context context, String target, int code, int subCode, long firstValue, long secondValue, byte[] payload, boolean primary) {
        Bundle bundle = new Bundle();
        String key = StringDecoder.decode("");
        bundle.putInt(key, code);
        String key2 = StringDecoder.decode("");
        bundle.putInt(key2, subCode);
        String key3 = StringDecoder.decode("");
        bundle.putLong(key3, firstValue);
        String key4 = StringDecoder.decode("");
        bundle.putLong(key4, secondValue);
        String key5 = StringDecoder.decode("");
        bundle.putByteArray(key5, payload);
        int command = primary ? 0x11 : 0x10;
        JCoreManager.onEvent(context, target, command, null, bundle);
    }

    public static void sendNamedLongEvent(Context context, String name, long value) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x2C, null, null, name, Long.valueOf(value));
    }

    /**
     * The post variants pass no context or target and differ only by command code; this one alone
     * forwards value after the runnable.
     */
    public static void postRunnable(Runnable runnable, int value, int... flags) {
        JCoreManager.onEvent(null, null, 0x53, null, null, runnable, Integer.valueOf(value));
    }

    public static void postRunnableDefault(Runnable runnable, int... flags) {
        JCoreManager.onEvent(null, null, 0x4E, null, null, runnable);
    }

    /**
     * The text goes in the position that other helpers fill with null or an empty string, and no
     * context or target is passed.
     */
    public static void sendText(String text) {
        JCoreManager.onEvent(null, null, 0xD, text, null);
    }

    /**
     * Returns null rather than throwing when onEvent yields anything but a Map, including null.
     */
    public static Map getMapData(Context context) {
        String target = StringDecoder.decode("");
        Object result = JCoreManager.onEvent(context, target, 0x2D, null, null);
        if (result instanceof Map) {
            return (Map) result;
        }
        return null;
    }

    public static void sendCountEvent(Context context, int value) {
        String target = StringDecoder.decode("");
        // Passes an empty string where most helpers pass null.
        JCoreManager.onEvent(context, target, 0x33, "", null, Integer.valueOf(value));
    }

    /**
     * Uses the same Bundle layout as sendBinaryEventInternal, except that the fourth key is fixed
     * at 0 and secondValue moves to a sixth key; it is sent with command 0x3B.
     */
    public static void sendBinaryEventWithTail(Context context, String target, int code, int subCode, long firstValue, long secondValue, byte[] payload) {
        Bundle bundle = new Bundle();
        String key = StringDecoder.decode("");
        bundle.putInt(key, code);
        String key2 = StringDecoder.decode("");
        bundle.putInt(key2, subCode);
        String key3 = StringDecoder.decode("");
        bundle.putLong(key3, firstValue);
        String key4 = StringDecoder.decode("");
        bundle.putLong(key4, 0L);
        String key5 = StringDecoder.decode("");
        bundle.putByteArray(key5, payload);
        String key6 = StringDecoder.decode("");
        bundle.putLong(key6, secondValue);
        JCoreManager.onEvent(context, target, 0x3B, null, bundle);
    }

    public static void postRunnableLow(Runnable runnable, int... flags) {
        JCoreManager.onEvent(null, null, 0x4B, null, null, runnable);
    }

    /**
     * Falls back to 1 when the result is not an Integer, for example when onEvent returns null.
     */
    public static int getIntData(Context context) {
        String target = StringDecoder.decode("");
        Object result = JCoreManager.onEvent(context, target, 0x2F, null, null);
        if (result instanceof Integer) {
            return (Integer) result;
        }
        return 1;
    }

    public static void postRunnableMid(Runnable runnable, int... flags) {
        JCoreManager.onEvent(null, null, 0x4D, null, null, runnable);
    }

    public static void triggerEvent48(Context context) {
        String target = StringDecoder.decode("");
        JCoreManager.onEvent(context, target, 0x30, null, null);
    }

    public static void postRunnableAlt(Runnable runnable, int... flags) {
        JCoreManager.onEvent(null, null, 0x4C, null, null, runnable);
    }
}

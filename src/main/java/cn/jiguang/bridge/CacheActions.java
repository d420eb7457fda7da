/*
 * Static wrappers around ActionDispatcher.dispatchAction. Each one builds an action key and, when
 * the call carries arguments, a Bundle holding them, then dispatches with the caller's Context.
 * Only dispatch returns the dispatcher's result; the other methods discard it. No state is kept
 * between calls.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.os.Bundle;

import stringguard.runtime.decoder.StringDecoder;

import cn.jiguang.log3.Logger2;

/**
 * Shortcuts that dispatch named actions.
 */
public class CacheActions {

    public static Object dispatch(Context context, String key, Bundle extra) {
        return ActionDispatcher.dispatchAction(context, key, extra);
    }

    public static void clear(Context context) {
        ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), null);
    }

    /**
     * The argument goes into a fresh Bundle, so each call sends a one-entry bundle; clear,
     * logAndClear and flush pass null instead.
     */
    public static void setCode(Context context, int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(StringDecoder.decode(""), code);
        ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), bundle);
    }

    public static void setTimeAndName(Context context, long time, String name) {
        Bundle bundle = new Bundle();
        bundle.putLong(StringDecoder.decode(""), time);
        bundle.putString(StringDecoder.decode(""), name);
        ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), bundle);
    }

    public static void logAndClear(Context context) {
        // The info log line is written before the dispatch, so it is recorded even if dispatching
        // throws.
        Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
        ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), null);
    }

    public static void setTimeAndValue(Context context, long time, String value) {
        Bundle bundle = new Bundle();
        bundle.putLong(StringDecoder.decode(""), time);
        bundle.putString(StringDecoder.decode(""), value);
        ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), bundle);
    }

    public static void flush(Context context) {
        ActionDispatcher.dispatchAction(context, StringDecoder.decode(""), null);
    }
}

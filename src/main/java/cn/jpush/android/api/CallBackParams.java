/*
 * Mutable record of one pending request. The result handlers may overwrite tags and alias, and
 * isTimeOut measures the request's age from its creation time.
 */
package cn.jpush.android.api;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/** What a tag/alias/property call asked for, kept until its result comes back. */
public class CallBackParams implements Serializable {
    public Set<String> tags;
    public String alias;
    public int action;
    public int protoType;
    /**
     * transient, so the callback is not serialized.
     */
    public transient TagAliasCallback tagAliasCallBack;
    public long sequence;
    /**
     * Not set by the constructor; stays null unless assigned.
     */
    public Map<String, Object> pros;
    /**
     * Uses the monotonic boot clock, so changes to wall-clock time don't shift timeouts; if the
     * params are created at 1 000 ms, isTimeOut(20000) is true from 21 001 ms on.
     */
    private final long time = SystemClock.elapsedRealtime();

    public CallBackParams(String alias, Set<String> tags, TagAliasCallback callback, long sequence, int protoType, int action) {
        this.alias = alias;
        this.tags = tags;
        this.tagAliasCallBack = callback;
        this.sequence = sequence;
        this.protoType = protoType;
        this.action = action;
    }

    public boolean isTimeOut(long ms) {
        return SystemClock.elapsedRealtime() - time > ms;
    }
}

/*
 * Times sessions, each keyed by a track id, using SystemClock.elapsedRealtime so that wall-clock
 * changes do not distort the result. start creates a SessionTimer and remembers the session name.
 * touch and pause pass timestamps to the running timer. report closes the timer and sends the
 * total time, together with the session name, through ServiceController. cancel and clear drop
 * timers without reporting.
 */
package cn.jiguang.common;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import cn.jiguang.bridge.ServiceController;

import obfuscation.strings.decoder.StringDecoder;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TimeTracker {
    /**
     * Both maps are keyed by the same track id. cancel and clear remove only from timers, so a
     * name entry stays until that id is started again.
     */
    private Map<String, SessionTimer> timers = new ConcurrentHashMap<String, SessionTimer>();
    private Map<String, String> sessionNames = new ConcurrentHashMap<String, String>();

    private static TimeTracker instance;

    public static TimeTracker getInstance() {
        if (instance == null) {
            synchronized (TimeTracker.class) {
                if (instance == null) {
                    instance = new TimeTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Unknown ids do nothing. Both entries are removed before the timer is finished, so a second
     * report for the same id is a no-op.
     */
    public void report(Context applicationContext, boolean fromMain, String trackId, JSONObject extra) {
        SessionTimer timer = timers.get(trackId);
        if (timer != null) {
            String sessionName = sessionNames.get(trackId);
            timers.remove(trackId);
            sessionNames.remove(trackId);
            timer.record(true, SystemClock.elapsedRealtime());
            long cost = timer.getTotalTime();

            try {
                if (extra == null) {
                    extra = new JSONObject();
                }
                // When the caller passes a JSONObject, it is modified in place with the computed
                // cost.
                extra.put(StringDecoder.decode(""), cost);
                Bundle payload = new Bundle();
                payload.putString(StringDecoder.decode(""), sessionName);
                payload.putString(StringDecoder.decode(""), extra.toString());
                // The main-process path hands over a single-key set along with the payload. Any
                // failure is swallowed after the entries have already been removed, so that
                // measurement is lost.
                if (fromMain) {
                    HashSet<String> candidates = new HashSet<String>();
                    candidates.add(StringDecoder.decode(""));
                    ServiceController.handleSettingWithKeys(applicationContext, payload, candidates);
                } else {
                    ServiceController.handleSetting(applicationContext, payload);
                }
            } catch (Throwable thr) {

            }
        }
    }

    public void touch(String trackId) {
        SessionTimer timer = timers.get(trackId);
        if (timer != null) {
            timer.record(true, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Starting an id that is already running replaces its timer and restarts the timing from now.
     */
    public void start(String sessionName, String trackId) {
        long timeStamp = SystemClock.elapsedRealtime();
        SessionTimer timer = new SessionTimer(timeStamp);
        sessionNames.put(trackId, sessionName);
        timers.put(trackId, timer);
    }

    public void clear() {
        timers.clear();
    }

    public void pause(String trackId){
        SessionTimer timer = timers.get(trackId);
        if (timer != null) {
            timer.record(false, SystemClock.elapsedRealtime());
        }
    }

    public void cancel(String trackId){
        timers.remove(trackId);
    }
}

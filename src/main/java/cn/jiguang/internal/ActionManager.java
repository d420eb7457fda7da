/*
 * Registry of module names to class names, with lazy loading. addAction records a name, and every
 * call to loadModules instantiates any registered class not yet loaded and keeps that instance.
 * Version reporting and intent dispatch both go through loadModules, so a module added late is
 * picked up on the next call. Two static maps are shared, and each is guarded by its own lock.
 */
package cn.jiguang.internal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.jiguang.api.JDispatchAction;
import cn.jiguang.log3.Logger2;

/**
 * The core's modules: module name -> class name (a JDispatchAction loaded by reflection).
 */
public class ActionManager {

    /**
     * Registered class names. A name whose class failed to load stays here and is retried on every
     * load.
     */
    private static final HashMap<String, String> actionMap = new HashMap<>();
    /**
     * Loaded instances by name. An entry is never replaced or removed once it is created.
     */
    private static final Map<String, JDispatchAction> modules = new HashMap<>();
    private static final ActionManager instance = new ActionManager();

    public static ActionManager getInstance() {
        return instance;
    }

    public static Object getActionMap() {
        synchronized (actionMap) {
            // Returns a copy taken under the lock, so callers can iterate it while others
            // register.
            return new HashMap<>(actionMap);
        }
    }

    public static void addAction(String name, String className) {
        synchronized (actionMap) {
            // Registering a name twice replaces its class name, but an instance already loaded for
            // that name stays in use.
            actionMap.put(name, className);
        }
    }

    private static Map<String, JDispatchAction> loadModules() {
        HashMap<String, String> map;
        synchronized (actionMap) {
            // Copying first means the actionMap lock is not held while classes are loaded.
            map = new HashMap<>(actionMap);
        }
        synchronized (modules) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (modules.containsKey(e.getKey())) {
                    continue;
                }
                try {
                    // Needs a public no-argument constructor. A class that is not a
                    // JDispatchAction is skipped without a log and is tried again on the next
                    // load.
                    Object obj = Class.forName(e.getValue()).newInstance();
                    if (obj instanceof JDispatchAction) {
                        modules.put(e.getKey(), (JDispatchAction) obj);
                    }
                } catch (Throwable t) {
                    Logger2.warn("ActionManager", "load " + e.getValue() + " failed: " + t);
                }
            }
            return new HashMap<>(modules);
        }
    }

    /** Puts each module's version under its name. */
    public void wrapSdkVersionInfo(JSONObject json) {
        for (Map.Entry<String, JDispatchAction> e : loadModules().entrySet()) {
            try {
                // A module that throws is left out of the JSON, and nothing is logged.
                json.put(e.getKey(), e.getValue().getSdkVersion(e.getKey()));
            } catch (Throwable ignored) {
            }
        }
    }

    /** Like wrapSdkVersionInfo; true when some module gave its version. */
    public static boolean wrapSdkTypeVersionInfo(JSONObject json) {
        instance.wrapSdkVersionInfo(json);
        // json.length() counts every key, including ones the caller put in before, so a non-empty
        // input returns true even if no module answered.
        return json.length() > 0;
    }

    /** Hands an intent (a broadcast, a message) to the modules: all of them, or the one named. */
    public void handleMessage(Context context, String name, Intent intent) {
        if (intent == null) {
            return;
        }
        Map<String, JDispatchAction> all = loadModules();
        // A name that is null or not loaded falls back to dispatching to every module; for
        // example, name "x" with no module "x" reaches all of them.
        boolean named = name != null && all.containsKey(name);
        for (Map.Entry<String, JDispatchAction> e : all.entrySet()) {
            if (named && !name.equals(e.getKey())) {
                continue;
            }
            try {
                // Each module gets the intent's action and extras, not the intent itself. One
                // module's failure is logged and does not stop the others.
                e.getValue().onActionRun(context, e.getKey(), intent.getAction(), intent.getExtras());
            } catch (Throwable t) {
                Logger2.warn("ActionManager", e.getKey() + " failed: " + t);
            }
        }
    }
}

/*
 * Process-wide registry of IDataShare binders keyed by process name, plus a flag that a bind has
 * begun.
 */
package cn.jpush.android.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.android.IDataShare;

/**
 * The data-share binders this process holds, by the name of the process that serves them.
 */
public class DataShare {

    /**
     * ConcurrentHashMap rejects null keys and values, hence the null checks in init and
     * getInstance.
     */
    private static final Map<String, IDataShare> shares = new ConcurrentHashMap<>();
    private static volatile boolean binding;

    public static void init(IDataShare share, String processName) {
        if (share != null && processName != null) {
            shares.put(processName, share);
        }
    }

    public static IDataShare getInstance(String processName) {
        return processName == null ? null : shares.get(processName);
    }

    public static boolean isBinding() {
        return binding;
    }

    public static void setBinding() {
        // Only ever set in this class, never cleared.
        binding = true;
    }
}

/*
 * Holds one lazily loaded PluginLoader behind a lock and returns classes from it by name.
 */
package cn.jpush.android.local;

import cn.jpush.android.x.PluginLoader;

/**
 * Finds classes in the push plugin that the core layer may have downloaded (x/PluginLoader).
 */
public class ActionHelper {
    private static final ActionHelper INSTANCE = new ActionHelper();
    private PluginLoader plugin;

    public static ActionHelper getInstance() {
        return INSTANCE;
    }

    /** The named class from the plugin, or null when there is no plugin or it lacks the class. */
    public synchronized Class<?> getClassInPlugin(String name) {
        // Loading is retried on each call until it yields a loader, and only once the app context
        // is known.
        if (plugin == null && JPushConstants.mApplicationContext != null) {
            plugin = PluginLoader.load(JPushConstants.mApplicationContext);
        }
        return plugin != null ? plugin.loadClass(name) : null;
    }
}

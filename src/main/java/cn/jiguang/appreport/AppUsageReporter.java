/*
 * A process-wide singleton that holds the current usage config in memory and saves the last
 * trigger payload through PreferenceStore. processTrigger saves the payload and loadConfig reads
 * it back. The config object is set and read separately and is not persisted by this class.
 */
package cn.jiguang.appreport;

import android.content.Context;

import cn.jiguang.report6.PreferenceStore;

/**
 * The app-usage settings the remote config hands over: the current config (whose package name is
 * the config's uid) and the last trigger payload, kept so it can be loaded again.
 */
public class AppUsageReporter {

    private static final AppUsageReporter instance = new AppUsageReporter();
    private static final String PAYLOAD = "appusage_payload";
    /**
     * Volatile so a config set on one thread is seen by readers on other threads; it is null until
     * setConfig is called.
     */
    private volatile UsageConfig config;

    public static AppUsageReporter getInstance() {
        return instance;
    }

    public void processTrigger(Context context, String payload) {
        // Each call overwrites the payload saved before it under the same name.
        PreferenceStore.saveStringByName(context, PAYLOAD, payload);
    }

    /**
     * Returns the saved payload string, not a UsageConfig; setConfig has to be called separately
     * with a parsed config.
     */
    public String loadConfig(Context context) {
        return PreferenceStore.getStringByName(context, PAYLOAD);
    }

    public UsageConfig getConfig() {
        return config;
    }

    public void setConfig(UsageConfig config) {
        this.config = config;
    }

    /**
     * The setters return this so that a config can be built in one chained expression.
     */
    public static class UsageConfig {
        private String packageName;
        private String data;
        private boolean enabled;

        public String getPackageName() {
            return packageName;
        }

        public UsageConfig setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public UsageConfig setData(String data) {
            this.data = data;
            return this;
        }

        public UsageConfig setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}

/*
 * Holds a flag with no setter in this class, so isEnabled returns the initial true.
 */
package cn.jiguang.config;

/** Whether the core may read the phone's network operator (NetworkUtils); always on. */
public class FeatureSwitch {

    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}

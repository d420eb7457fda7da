package cn.jiguang.config;

/** Whether the core may read the phone's network operator (NetworkUtils); on unless turned off. */
public class FeatureSwitch {

    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}

package cn.jiguang.util2;

import android.content.Context;
import android.os.Build;

import java.io.File;

/** Tells whether the app runs in an emulator, by the device's build values and, optionally, emulator files. */
public class EnvironmentChecker {
    private static final String[] EMULATOR_FILES = {"/dev/qemu_pipe", "/dev/socket/qemud", "/system/bin/qemu-props"};

    private final Context context;
    private boolean defaultRules;
    private boolean extendedRules;

    private EnvironmentChecker(Context context) {
        this.context = context;
    }

    public static EnvironmentChecker with(Context context) {
        return new EnvironmentChecker(context);
    }

    public EnvironmentChecker useDefaultRules(boolean use) {
        defaultRules = use;
        return this;
    }

    public EnvironmentChecker useExtendedRules(boolean use) {
        extendedRules = use;
        return this;
    }

    /** True when a rule in use finds an emulator. */
    public boolean evaluate() {
        if (context == null) {
            return false;
        }
        if (defaultRules && matchesBuild()) {
            return true;
        }
        if (extendedRules) {
            for (String path : EMULATOR_FILES) {
                if (new File(path).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesBuild() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu")
                || String.valueOf(Build.PRODUCT).startsWith("sdk")
                || (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"));
    }
}

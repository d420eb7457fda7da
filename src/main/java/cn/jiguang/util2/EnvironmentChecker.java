/*
 * Builder-style emulator check: with creates a checker, the two use methods pick which rule sets
 * evaluate applies, and evaluate returns true on the first match. With neither set, evaluate
 * always returns false.
 */
package cn.jiguang.util2;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the app runs in an emulator: the default rules look at the build's names,
 * the extended ones for the emulator's device files.
 */
public class EnvironmentChecker {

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

    private static boolean has(String value, String part) {
        // Lower-cases the value before matching, so parts must be given in lower case; a null
        // value never matches.
        return value != null && value.toLowerCase().contains(part);
    }

    public boolean evaluate() {
        if (defaultRules) {
            // Substring matches, so a PRODUCT of "sdk_gphone_x86" already matches "sdk".
            if (has(Build.FINGERPRINT, "generic") || has(Build.MODEL, "emulator") || has(Build.MODEL, "sdk_gphone")
                    || has(Build.HARDWARE, "goldfish") || has(Build.HARDWARE, "ranchu") || has(Build.PRODUCT, "sdk")) {
                return true;
            }
        }
        if (extendedRules) {
            String[] files = {"/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so"};
            for (String f : files) {
                // The existence of any one of these paths is enough.
                if (new File(f).exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}

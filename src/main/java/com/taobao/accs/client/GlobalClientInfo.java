/*
 * Holds the application context for the whole process and caches this app's PackageInfo after the
 * first lookup.
 */
package com.taobao.accs.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GlobalClientInfo {
    /**
     * Being volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile GlobalClientInfo instance;
    private final Context context;
    private PackageInfo packageInfo;

    private GlobalClientInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static GlobalClientInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalClientInfo.class) {
                if (instance == null) {
                    instance = new GlobalClientInfo(context);
                }
            }
        }
        return instance;
    }

    public PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            try {
                // Flags of 0 fetch only the basic fields, such as the version name and code.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // On failure it returns null and caches nothing, so the next call looks the
                // package up again.
                return null;
            }
        }
        return packageInfo;
    }
}

/*
 * A singleton that lists the package names of the non-system apps the package manager returns.
 */
package cn.jiguang.common.app.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** The apps installed on the device (those this app may see), by package name. */
public class AppHelper {
    private static final AppHelper instance = new AppHelper();

    public static AppHelper getInstance() {
        return instance;
    }

    public List<String> getAppList(Context context) {
        List<String> apps = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 request plain ApplicationInfo with no extra metadata.
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                // Apps with FLAG_SYSTEM set are skipped, so the list holds only apps that are not
                // system apps.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    apps.add(info.packageName);
                }
            }
        } catch (Throwable ignored) {
        }
        return apps;
    }
}

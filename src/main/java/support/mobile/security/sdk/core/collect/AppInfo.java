/*
 * Singleton holder whose static method reads the host app's version from the PackageManager.
 */
package support.mobile.security.sdk.core.collect;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class AppInfo {
    private static final AppInfo instance = new AppInfo();

    public static AppInfo getInstance() {
        return instance;
    }

    // version name and code of the host app
    public static String getAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Gives versionName, a comma, then the long version code, for example "2.1.0,210". Any
            // Throwable, including a missing method on older API levels, gives an empty string.
            return info.versionName + "," + info.getLongVersionCode();
        } catch (Throwable t) {
            return "";
        }
    }
}

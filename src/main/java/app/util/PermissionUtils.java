/*
 * Checks each given permission for the calling process or this app, logging and returning false at
 * the first denial; an empty argument list returns true.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import app.core.StringFogHelper;

public class PermissionUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            int res = context.checkCallingOrSelfPermission(permission);

            if (res == PackageManager.PERMISSION_DENIED) {
                Log.w(StringFogHelper.decrypt(""), StringFogHelper.decrypt("") + permission);
                return false;
            }
        }

        return true;
    }

}

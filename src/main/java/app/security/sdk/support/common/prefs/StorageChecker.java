/*
 * Reports whether the primary external storage is mounted with read and write access.
 */
package app.security.sdk.support.common.prefs;

import android.os.Environment;

public final class StorageChecker {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * The text is built once per instance from Build fields in the form: maker model (device), Android
 * release API level, fingerprint.
 */
package cn.jiguang.identity2;

import android.os.Build;

/** The device an error happened on, as one line of text. */
public class DeviceInfo {
    private final String text = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
            + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + ", " + Build.FINGERPRINT;

    @Override
    public String toString() {
        return text;
    }
}

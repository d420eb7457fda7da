/*
 * Reads the value from the APK file at the app's sourceDir through ApkUtils.
 */
package shell.channel.meta.util;

import android.content.Context;

import java.io.File;

import app.apk.util.ApkUtils;

/**
 * Reads the channel written into the installed APK's signing block.
 */
public final class ChannelReader {

    private ChannelReader() {
    }

    /**
     * @return the channel, or null when the APK has none or can't be read
     */
    public static String read(Context context) {
        try {
            return ApkUtils.readSigningBlockValue(new File(context.getApplicationInfo().sourceDir));
        } catch (RuntimeException e) {
            return null;
        }
    }
}

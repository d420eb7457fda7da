/*
 * Checks whether a file name is listed directly in an asset directory, comparing names exactly.
 */
package app.util;

import android.content.Context;

import java.io.IOException;

/**
 * Looks for a file in the app's assets.
 */
public class AssetLookup {

    public static boolean exists(Context context, String dir, String name) {
        try {
            String[] names = context.getAssets().list(dir);
            if (names != null) {
                for (String n : names) {
                    if (n.equals(name)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }
}

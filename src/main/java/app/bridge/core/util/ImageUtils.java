/*
 * Writes a bitmap as a JPEG into the app's pictures directory, asks the media scanner to index it
 * and returns a file Uri; getSaveDir chooses that directory again on every save.
 */
package app.bridge.core.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves images where the gallery finds them.
 */
public class ImageUtils {

    /**
     * Prefers the app-specific external pictures directory; getExternalFilesDir returns null when
     * external storage is unavailable, and then a folder of the same name under internal storage
     * is used. mkdirs runs every time and its result is not checked, so an existing directory is
     * fine.
     */
    public static File getSaveDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return dir;
    }

    /** Writes the bitmap as <save dir>/name, tells the media scanner and returns the file's Uri. */
    public static Uri saveImage(Context context, Bitmap bitmap, String name) {
        // The name is used as given, so a file with the same name in the directory is overwritten.
        File file = new File(getSaveDir(context), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality the compressor accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // Write failures become an unchecked exception, so no Uri is returned and no scan is
            // requested.
            throw new IllegalStateException(e);
        }
        Uri uri = Uri.fromFile(file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return uri;
    }
}

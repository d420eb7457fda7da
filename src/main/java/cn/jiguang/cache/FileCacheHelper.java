/*
 * Builds the path of a module's resource file under the app's private files directory and creates
 * the folders on the way.
 */
package cn.jiguang.cache;

import android.content.Context;

import java.io.File;

/** Where a module's resource file is kept: one folder per module, the file named by version and digest. */
public class FileCacheHelper {

    public static File buildFile(Context context, String digest, int moduleId, int version) {
        File dir = new File(new File(context.getFilesDir(), "modules"), String.valueOf(moduleId));
        // mkdirs' result is ignored, so the returned File may point into a folder that could not
        // be created.
        dir.mkdirs();
        // For example, module 7, version 3 and digest "ab" give files/modules/7/3_ab.
        return new File(dir, version + "_" + digest);
    }
}

/*
 * Joins a directory and a file name into an absolute path and reads that file as text, which is
 * empty on failure.
 */
package app.support.util;

import java.io.File;

import app.prefs.FileContentReader;

public final class FileUtils {

    public static String readFileContent(String dir, String name) {
        return FileContentReader.read(new File(dir, name).getAbsolutePath());
    }
}

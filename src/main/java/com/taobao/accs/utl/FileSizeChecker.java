/*
 * Tests a file's length against a limit.
 */
package com.taobao.accs.utl;

import java.io.File;

public class FileSizeChecker {

    /** Whether the file at path is still below max bytes. */
    public static boolean checkSize(String path, int max) {
        // A null path passes. A missing file also passes when max is above 0, because File.length
        // returns 0 for it.
        return path == null || new File(path).length() < max;
    }
}

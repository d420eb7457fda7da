/*
 * Reads a whole file as UTF-8 text, giving an empty string for a missing path, a directory or any
 * read error.
 */
package app.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 读取文件的全部内容，文件不存在或读取失败时返回空字符串。
 */
public final class FileContentReader {

    public static String read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        // The buffer is sized from the length when the file is opened, so bytes added later are
        // not read.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            // A read may return fewer bytes than asked, so the loop runs until the buffer is full
            // or the stream ends. off then counts the bytes really read, so a file that shrank
            // from 40 to 10 bytes gives a 10-byte string.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new String(data, 0, off, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}

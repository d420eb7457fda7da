/*
 * Reads and writes small text files under a fixed subdirectory of the app's files directory, and
 * computes hex digests of files. Write, read and digest methods catch their own failures, log them
 * and return null, an empty string or nothing instead of throwing. readFileInFilesDir and
 * writeFileInFilesDir build the same path, so what one writes the other reads back. They go
 * through readFirstLine and writeStringToFile, which both release their stream through
 * closeQuietly.
 */
package cn.jiguang.codec;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.log2.Logger2;

import stringdecoding.runtime.core.StringDecoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * files文件夹内子目录的路径
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir() + File.separator + StringDecoder.decode("");
    }

    /**
     * 向files文件夹内指定路径下写文件
     */
    public static void writeFileInFilesDir(Context context, String path, String content) {
        if (context == null) {
            return;
        }
        try {
            // Built the same way as in readFileInFilesDir, so both methods address the same file.
            String filePath = context.getFilesDir() + File.separator + StringDecoder.decode("") + File.separator + path;
            File file = new File(filePath);
            writeStringToFile(file, content);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
    }

    /**
     * 从files文件夹内指定路径下读取文件
     */
    public static String readFileInFilesDir(Context context, String path) {
        if (context == null) {
            return null;
        }
        try {
            String filePath = context.getFilesDir() + File.separator + StringDecoder.decode("") + File.separator + path;
            File file = new File(filePath);
            // Only the first line is returned, so multi-line content written here does not read
            // back whole.
            return readFirstLine(file);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        return null;
    }

    /**
     * 安静地关闭closable
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 读取文件内容的第一行数据
     */
    public static String readFirstLine(File file) {
        BufferedReader bufferedReader = null;
        try {
            // A missing file gives null, the same as a read failure.
            if (!file.exists()) return null;
            bufferedReader = new BufferedReader(new FileReader(file));
            return bufferedReader.readLine();
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        } finally {
            closeQuietly(bufferedReader);
        }
        return null;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 计算文件摘要值
     */
    public static String computeFileDigest(String filename) {
        String fileDigest = "";
        InputStream input = null;
        try {
            File file = new File(filename);
            Logger2.debug(StringDecoder.decode(""), filename + StringDecoder.decode("") + file.exists() + StringDecoder.decode("") + file.length());
            input = new FileInputStream(filename);
            MessageDigest messagedigest = MessageDigest.getInstance(StringDecoder.decode(""));
            // Reads in 8 KB chunks, so large files are never held whole in memory.
            byte[] buffer = new byte[1024 * 8];
            int read = 0;
            while ((read = input.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, read);
            }
            input.close();
            byte[] digestBytes = messagedigest.digest();
            fileDigest = toHexString(digestBytes);
        } catch (Exception e) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        Logger2.debug(StringDecoder.decode(""), filename + StringDecoder.decode("") + fileDigest);
        return fileDigest;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking first keeps negative bytes in range, giving two uppercase hex chars per
            // byte. For example, 0x3A gives "3A" and -1 (0xFF) gives "FF".
            sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * 写文件
     */
    public static void writeStringToFile(File file, String content) {
        BufferedWriter bufferedWriter = null;
        try {
            // Empty content on an existing file deletes it rather than writing. If the file does
            // not exist yet, it is created and left empty.
            if (file.exists() && TextUtils.isEmpty(content)) {
                file.delete();
                return;
            }
            if (!file.getParentFile().exists()) {
                // 先创建上一层文件夹
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter without append mode replaces any earlier content.
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(content);
            bufferedWriter.flush();
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        } finally {
            FileUtils.closeQuietly(bufferedWriter);
        }
    }
}

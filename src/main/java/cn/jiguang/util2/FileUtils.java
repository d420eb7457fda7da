package cn.jiguang.util2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import obfuscation.runtime.strings.StringDecoder;

import cn.jiguang.log3.Logger2;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * File IO utilities: directory-scoped file access, safe byte/string read/write,
 * file enumeration by filter, simple obfuscation helpers, and recursive
 * operations.
 */
public class FileUtils {

    /**
     * Resolves a file under the application's private files directory by
     * filename. Returns {@code null} (and logs a warning) if the context is
     * unavailable or the files directory cannot be obtained.
     *
     * @param context  the Android context used to obtain the files directory
     * @param fileName the target file name relative to the files directory
     * @return a {@link File} handle (which may not yet exist on disk), or
     *         {@code null} if the base directory could not be resolved
     */
    public static File getFilesDirFile(Context context, String fileName) {
        File appDir = null;
        if (context != null) {
            appDir = context.getFilesDir();
        }
        if (appDir != null) {
            return new File(appDir, fileName);
        } else {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + fileName);
            return null;
        }
    }

    /**
     * Selects the file that was most recently modified from an array of files.
     *
     * <p>Returns {@code null} when {@code files} is null or empty.</p>
     *
     * @param files an array of {@link File} objects
     * @return the {@link File} with the greatest {@code lastModified()} value,
     *         or {@code null} if the array is null or empty
     */
    public static File getLatestFile(File[] files) {
        if (files == null || files.length == 0) {
            return null;
        }
        File result = null;
        for (File f : files) {
            long resultMod = result != null ? result.lastModified() : 0L;
            if (f.lastModified() > resultMod) {
                result = f;
            }
        }
        return result;
    }

    /**
     * Reads all bytes from an {@link InputStream} and returns them as a
     * string, unmasking it if it carries the encoded header.
     *
     * <p>Returns {@code null} if {@code stream} is null or an exception occurs.</p>
     *
     * @param stream the input stream to read
     * @return the stream contents as a string, or {@code null} on failure
     */
    public static String readStreamString(InputStream stream) {
        String result = null;
        byte[] dat = readStreamBytes(stream);
        if (dat != null) {
            try {
                result = decodeString(new String(dat, StringDecoder.decode("")));
            } catch (Throwable t) {
                Log.d(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }
        }
        return result;
    }

    /**
     * Reads all bytes from an {@link InputStream}.
     *
     * <p>Returns {@code null} if {@code stream} is null or an exception occurs.</p>
     *
     * @param stream the input stream to read
     * @return a byte array with the stream contents, or {@code null} on failure
     */
    public static byte[] readStreamBytes(InputStream stream) {
        if (stream != null) {
            try {
                return GeneralUtils.readAvailableBytes(stream);
            } catch (Throwable t) {
                Log.d(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }
        }
        return null;
    }

    /**
     * Deletes a file from disk. Silently ignores null files and files that
     * do not exist. Catches all {@link Throwable}s to prevent propagation.
     *
     * @param f the file to delete, or {@code null} (no-op)
     */
    public static void deleteFile(File f) {
        try {
            if (f != null && f.exists()) {
                f.delete();
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + f.getPath());
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Appends a string to a file in the application's private files directory
     * using the obfuscated write path.
     *
     * @param context  the Android context used to resolve the files directory
     * @param fileName the target file name relative to the files directory
     * @param str      the string content to write
     * @return {@code true} if the write succeeded, {@code false} otherwise
     */
    public static boolean writeStringToFilesDir(Context context, String fileName, String str) {
        File file = getFilesDirFile(context, fileName);
        return appendEncodedToFile(file, str);
    }

    /**
     * Appends a string to a file as plain text using a {@link FileWriter}.
     *
     * <p>Returns {@code false} if the file is null or a directory, if the
     * string is empty, or if an I/O error occurs.</p>
     *
     * @param file the target file to append to
     * @param dat  the string data to append
     * @return {@code true} if the write succeeded, {@code false} otherwise
     */
    public static boolean appendToFile(File file, String dat) {
        if (file == null || file.isDirectory()) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        if (TextUtils.isEmpty(dat)) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else {
            boolean result = false;
            FileWriter fw = null;
            try {
                createFileIfAbsent(file);
                fw = new FileWriter(file, true);
                fw.write(dat);
                result = true;
            } catch (Throwable t) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t + StringDecoder.decode("") + file.getAbsolutePath());
            } finally {
                GeneralUtils.closeQuietly(fw);
            }
            return result;
        }
    }

    /**
     * Writes raw bytes to a file using FileOutputStream.
     *
     * <p>Returns {@code false} if the file is null or a directory, or if
     * an I/O error occurs.</p>
     *
     * @param f   the target file to write
     * @param dat the byte array to write (replaced with empty array if null)
     * @return {@code true} if the write succeeded, {@code false} otherwise
     */
    public static boolean writeBytesToFile(File f, byte[] dat) {
        if (f == null || f.isDirectory()) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else {
            boolean result = false;
            FileOutputStream fos = null;
            try {
                if (dat == null) {
                    dat = new byte[0];
                }
                createFileIfAbsent(f);
                fos = new FileOutputStream(f);
                fos.write(dat);
                result = true;
            } catch (Throwable t) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t + StringDecoder.decode("") + f.getAbsolutePath());
            } finally {
                GeneralUtils.closeQuietly(fos);
            }
            return result;
        }
    }

    /**
     * Creates a new file and parent directories if the file does not yet
     * exist. Safe to call unconditionally before writes.
     *
     * @param file the file to create (may be null, directory, or existing file — no-op)
     */
    public static void createFileIfAbsent(File file) {
        if (file != null && !file.exists()) {
            File p = file.getParentFile();
            if (p != null && !p.exists()) {
                p.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Returns {@code true} if {@code str} is an "encoded" string — i.e. its
     * leading characters, unmasked with the XOR key, equal the expected header.
     *
     * @param str the string to check (may be null, empty, or too short — treated as false)
     * @return {@code true} if the string carries the header
     */
    public static boolean isEncodedString(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            char[] charArray = str.toCharArray();
            char[] preChars = new char[StringDecoder.decode("").length()];
            if (charArray.length <= StringDecoder.decode("").length()) {
                return false;
            }
            for (int i = 0; i < StringDecoder.decode("").length(); i++) {
                preChars[i] = (char) (charArray[i] ^ 0x7d0);
            }
            String preStr = new String(preChars);
            return StringDecoder.decode("").equals(preStr);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Enumerates files under {@code dir} by applying a sequence
     * of {@link FileFilter} predicates — one per nesting level.
     *
     * <p>With a single filter, delegates directly to {@link File#listFiles(FileFilter)}.
     * With multiple filters, walk breadth-first: at each level, list files that
     * pass the current filter, and use them as the starting set for the next level.</p>
     *
     * <p>Returns {@code null} if {@code dir} is invalid or if filtering eliminates
     * all entries at any level.</p>
     *
     * @param dir     the root directory to search
     * @param fileFilter one or more filters defining the nesting levels
     * @return an array of matching {@link File}s, or {@code null} if none found
     */
    public static File[] listFilesRecursive(File dir, FileFilter... fileFilter) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            if (fileFilter != null && fileFilter.length != 0 && (fileFilter.length != 1 || fileFilter[0] != null)) {
                if (fileFilter.length == 1) {
                    return dir.listFiles(fileFilter[0]);
                } else {
                    List<File> parentFileList = new LinkedList<>();
                    parentFileList.add(dir);
                    for (FileFilter ff : fileFilter) {
                        List<File> fileList = new LinkedList<>();
                        for (File parentFile : parentFileList) {
                            File[] filesFiltered;
                            if (ff != null) {
                                filesFiltered = parentFile.listFiles(ff);
                            } else {
                                filesFiltered = parentFile.listFiles();
                            }
                            if (filesFiltered != null && filesFiltered.length > 0) {
                                Collections.addAll(fileList, filesFiltered);
                            }
                        }
                        if (fileList.isEmpty()) {
                            return null;
                        }
                        parentFileList = fileList;
                    }
                    return parentFileList.toArray(new File[0]);
                }
            } else {
                return dir.listFiles();
            }
        } else {
            return null;
        }
    }

    /**
     * Convenience overload of {@link #listFilesRecursive} that accepts a
     * filesystem path string instead of a {@link File} handle.
     *
     * @param filePath the root directory path string to search
     * @param fileFilter one or more {@link FileFilter} predicates (see
     *                   {@link #listFilesRecursive(File, FileFilter...)})
     * @return an array of matching {@link File}s, or {@code null} if none found
     */
    public static File[] listFilesByPath(String filePath, FileFilter... fileFilter) {
        try {
            File rootFile = new File(filePath);
            return listFilesRecursive(rootFile, fileFilter);
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Deletes a file or directory tree recursively. Silently ignores
     * nonexistent entries.
     *
     * @param file the file or directory to delete
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        deleteRecursively(child);
                        child.delete();
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * XOR obfuscation of every character with the hardcoded key 0x7D0.
     *
     * <p>Returns the original string unmodified if any error occurs or if
     * the input is null/empty.</p>
     *
     * @param text the string to obfuscate
     * @return the XOR-obfuscated string, or the original if an error occurred
     */
    private static String xorString(String text) {
        String result = text;
        try {
            if (!TextUtils.isEmpty(text)) {
                char[] charArray = text.toCharArray();
                for (int i = 0; i < charArray.length; i++) {
                    charArray[i] ^= 0x7d0;
                }
                result = new String(charArray);
            }
        } catch (Throwable th) {
        }
        return result;
    }

    /**
     * Appends a string to a file using the obfuscated write path.
     * If the target file is not in the encoded format, it is deleted and
     * rewritten at the same path as the encoded old content followed by
     * the new string.
     *
     * <p>Returns {@code false} if the file is null or a directory, if the
     * string is empty, or if an I/O error occurs.</p>
     *
     * @param file the target file to append to
     * @param str  the string data to append
     * @return {@code true} if the write succeeded, {@code false} otherwise
     */
    public static boolean appendEncodedToFile(File file, String str) {
        if (file == null || file.isDirectory()) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else if (TextUtils.isEmpty(str)) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else {
            boolean result = false;
            FileWriter fw = null;
            File tmpFile = null;
            try {
                createFileIfAbsent(file);
                String str2 = new String(readFileBytes(file));
                if (isEncodedString(str2)) {
                    fw = new FileWriter(file, true);
                    fw.write(xorString(str));
                    result = true;
                } else {
                    String path = file.getPath();
                    file.delete();
                    tmpFile = new File(path);
                    createFileIfAbsent(tmpFile);
                    result = writeEncodedToFile(tmpFile, new StringBuilder(str2).append(str).toString());
                }
            } catch (Throwable t) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t + StringDecoder.decode("") + file.getAbsolutePath());
            } finally {
                GeneralUtils.closeQuietly(fw);
            }
            return result;
        }
    }

    /**
     * Encodes a string by prepending the header and applying
     * XOR obfuscation.
     *
     * <p>Returns the input unchanged on any error (including when {@code str}
     * is null).</p>
     *
     * @param str the string to encode
     * @return the obfuscated string, or the input on error
     */
    private static String encodeWithPrefix(String str) {
        try {
            StringBuilder sb = new StringBuilder(str);
            sb.insert(0, StringDecoder.decode(""));
            str = xorString(sb.toString());
        } catch (Throwable th) {
        }
        return str;
    }

    /**
     * Writes an obfuscated (header-prefixed, XOR-encoded) string to a file.
     *
     * <p>Returns {@code false} if encoding or I/O fails.</p>
     *
     * @param f   the target file
     * @param str the string data to encode and write
     * @return {@code true} if the write succeeded, {@code false} otherwise
     */
    public static boolean writeEncodedToFile(File f, String str) {
        try {
            byte[] dat = null;
            if (str != null) {
                dat = encodeWithPrefix(str).getBytes(StringDecoder.decode(""));
            }
            return writeBytesToFile(f, dat);
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
            return false;
        }
    }

    /**
     * Reads all bytes from a file using a {@link FileInputStream}.
     * The stream is closed after reading.
     *
     * <p>Returns {@code null} if the file is null, does not exist, is a
     * directory, or an I/O error occurs.</p>
     *
     * @param f the file to read
     * @return the file contents as a byte array, or {@code null} on failure
     */
    public static byte[] readFileBytes(File f) {
        if (f == null || !f.exists() || f.isDirectory()) {
            return null;
        }
        FileInputStream fis = null;
        byte[] result = null;
        try {
            fis = new FileInputStream(f);
            result = GeneralUtils.readAvailableBytes(fis);
        } catch (Throwable t) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + t);
        } finally {
            GeneralUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Reads a file and returns its contents as a string. If the content
     * carries the encoded header, the header is stripped and the rest is
     * unmasked before returning.
     *
     * <p>Returns {@code null} if the file is null, does not exist, is a
     * directory, or an I/O error occurs.</p>
     *
     * @param f the file to read
     * @return the decoded file contents as a string, or {@code null} on failure
     */
    public static String readFileString(File f) {
        String fileStr = null;
        byte[] dat = readFileBytes(f);
        if (dat != null) {
            try {
                fileStr = new String(dat, StringDecoder.decode(""));
                fileStr = decodeString(fileStr);
            } catch (UnsupportedEncodingException e) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
        }
        return fileStr;
    }

    /**
     * Decodes a potentially obfuscated string by stripping the header
     * (if present) and applying XOR deobfuscation.
     *
     * <p>Returns the original string unmodified if any error occurs or if
     * the input is null/empty.</p>
     *
     * @param str the string to decode (may be plaintext or header-prefixed)
     * @return the decoded string
     */
    public static String decodeString(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                if (isEncodedString(str)) {
                    str = str.substring(StringDecoder.decode("").length());
                    str = xorString(str);
                }
            }
        } catch (Throwable th) {
        }
        return str;
    }

    /**
     * Static inner class for composable file-type filtering.
     * Filters by file-or-directory, file-name matching mode (exact, prefix,
     * suffix, contains), or a combination of both.
     *
     * <p>Used as the delegate for {@link FileUtils#listFilesRecursive(File, FileFilter...)}
     * and {@link File#listFiles(FileFilter)}.</p>
     */
    public static class FileTypeFilter implements FileFilter {
        private final boolean dirsOnly;
        private final boolean filesOnly;
        private final String matchText;
        private final int matchMode;


        /**
         * Matches only files (not directories).
         */
        public static final FileTypeFilter FILE_ONLY = new FileTypeFilter(true, false);

        /**
         * Matches only directories.
         */
        public static final FileTypeFilter DIR_ONLY = new FileTypeFilter(false, true);

        /**
         * Creates a filter for files, directories, or both.
         *
         * @param filesOnly if {@code true}, only files are accepted
         * @param dirsOnly  if {@code true}, only directories are accepted
         */
        public FileTypeFilter(boolean filesOnly, boolean dirsOnly) {
            this.filesOnly = filesOnly;
            this.dirsOnly = dirsOnly;
            this.matchText = null;
            this.matchMode = 0;
        }

        /**
         * Creates a filter with filename-matching and file/directory filtering.
         *
         * @param filesOnly if {@code true}, only files are accepted
         * @param dirsOnly  if {@code true}, only directories are accepted
         * @param text      the filename match value
         * @param mode      the match mode: 1=startsWith, 2=endsWith, 3=equals, 4=contains
         */
        public FileTypeFilter(boolean filesOnly, boolean dirsOnly, String text, int mode) {
            this.matchText = text;
            this.matchMode = mode;
            this.filesOnly = filesOnly;
            this.dirsOnly = dirsOnly;
        }

        /**
         * Factory for creating a filter that only accepts directories whose
         * names exactly match {@code fileName}.
         *
         * @param fileName the exact name to match
         * @return a new {@link FileTypeFilter} configured for exact name matching
         */
        public static FileTypeFilter withNameMatch(String fileName) {
            return new FileTypeFilter(false, true, fileName, 3);
        }

        @Override
        public boolean accept(File file) {
            if (this.filesOnly && !file.isFile()) {
                return false;
            }
            if (this.dirsOnly && !file.isDirectory()) {
                return false;
            }
            if (TextUtils.isEmpty(this.matchText)) {
                return true;
            }
            int i = this.matchMode;
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        return i != 4 ? false : file.getName().contains(this.matchText);
                    } else {
                        return file.getName().equals(this.matchText);
                    }
                } else {
                    return file.getName().endsWith(this.matchText);
                }
            } else {
                return file.getName().startsWith(this.matchText);
            }
        }


    }

}

/*
 * File helpers for the app's private files directory and the Pictures folder of its external files
 * directory. They locate and create directories, prune a full directory by deleting its oldest
 * entry, write strings or bytes to a path, read one serialized object, and delete trees. The
 * directory getters use external storage when AppUtils reports it mounted and otherwise go through
 * createDirectory and getPrivateFile under getFilesDir. Most methods catch failures and return
 * null, "" or false instead of throwing, so callers must check results. writeString,
 * writeStringChecked and writeBytes all end in writeFile, which creates missing parents first.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

import obfuscation.strings.runtime.StringDecoder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {

    /**
     * Only resolves the name under getFilesDir and creates nothing; returns null, with a warning,
     * when the context or its files directory is null.
     */
    public static File getPrivateFile(Context context, String filename) {
        if (context != null) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                return new File(filesDir, filename);
            }
        }
        Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + filename);
        return null;
    }

    /**
     * Returns null for a missing path or a directory; otherwise reads exactly one object. I/O and
     * class-loading errors propagate to the caller, and the stream is handed to IoUtils.close in
     * any case.
     */
    public static Object readObject(File file) throws IOException, ClassNotFoundException {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }

        ObjectInputStream mInput = null;
        try {
            mInput = new ObjectInputStream(new FileInputStream(file));
            return mInput.readObject();
        } finally {
            IoUtils.close((Closeable) mInput);
        }
    }


    public static String getDirectoryPath(Context context, String dirPath, int maxNumReserved) {
        return getDirectoryPathPruning(context, dirPath, maxNumReserved, true);
    }

    /**
     * Returns an absolute path ending in a separator, null for a null context, and "" if anything
     * throws. A null getExternalFilesDir result also ends up as "" through the catch. Example:
     * with external storage mounted, dirPath "imgs" gives the external Pictures path plus
     * "/imgs/". On the internal branch f stays null, so pruneOldFiles resolves the directory from
     * dirPath itself.
     */
    public static String getDirectoryPathPruning(Context context, String dirPath, int maxNumReserved, boolean prune) {
        File f = null;
        if (context == null) {
            return null;
        }
        try {
            String absoluteFileName;
            if (AppUtils.isExternalStorageMounted()) {
                absoluteFileName = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + dirPath + File.separator;
                f = new File(absoluteFileName);
                if (!f.exists()) {
                    f.mkdirs();
                }
            } else {
                absoluteFileName = FileUtils.createDirectory(context, dirPath + File.separator);
            }
            // Pruning runs after the directory exists, so the returned directory may have just
            // lost its oldest entry.
            if (prune) {
                pruneOldFiles(context, dirPath, maxNumReserved, f);
            }
            return absoluteFileName;
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Deletes at most one entry per call, the one with the oldest lastModified, and only when the
     * directory holds more than maxNumReserved entries. Example: maxNumReserved 10 and 12 entries
     * leaves 11, so reaching the limit takes repeated calls. Subdirectories count as entries and
     * are removed with their contents.
     */
    private static void pruneOldFiles(Context context, String dirPath, int maxNumReserved, File cacheDir) {
        // A null cacheDir means the caller used the internal branch, so dirPath is resolved under
        // getFilesDir.
        if (cacheDir == null) {
            cacheDir = FileUtils.getPrivateFile(context, dirPath);
        }
        if (cacheDir == null ) {
            return;
        }
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File files[] = cacheDir.listFiles();
            // listFiles returns null when the directory cannot be read, which skips pruning.
            if (files != null && files.length > maxNumReserved) {
                // newest first, so the last entry is the oldest file
                Arrays.sort(files, new Comparator<Object>() {
                    public int compare(Object arg0, Object arg1) {
                        File file0 = (File) arg0;
                        File file1 = (File) arg1;

                        if (file0.lastModified() > file1.lastModified())
                            return -1;
                        else if (file0.lastModified() < file1.lastModified())
                            return 1;
                        else
                            return 0;
                    }

                });
                deleteRecursively(files[files.length - 1]);
            }
        }
    }

    /**
     * Null or empty paths give false; any Throwable from the File calls is logged and also
     * reported as false.
     */
    public static boolean fileExists(String Path) {
        if (TextUtils.isEmpty(Path)) {
            return false;
        }
        try {
            File file = new File(Path);
            return file.exists();
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
        return false;
    }

    /**
     * Null content still writes an empty file, because writeFile turns a null buffer into zero
     * bytes. An encoding failure is logged and returns false.
     */
    public static boolean writeString(String Path, String content) {
        try {
            byte[] buf = content != null ? content.getBytes(StringDecoder.decode("")) : null;
            return writeFile(Path, buf);
        } catch (Exception e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return false;
        }
    }

    /**
     * Unlike writeString, a null or empty buffer is rejected without touching the file.
     */
    public static boolean writeBytes(String filename, byte[] buf) {
        if (buf != null && buf.length > 0) {
            return writeFile(filename, buf);
        }
        return false;
    }

    /**
     * Returns subDir's absolute path under getFilesDir with a trailing separator, or "" on
     * failure. A regular file already at that path is deleted first so the directory can take its
     * place.
     */
    public static String createDirectory(Context context, String subDir) {
        try {
            File tmpFile = FileUtils.getPrivateFile(context, subDir);
            if (tmpFile == null) {
                Logger.w(StringDecoder.decode(""), subDir + StringDecoder.decode(""));
                return "";
            }
            if (tmpFile.isFile()) {
                tmpFile.delete();
            }
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            StringBuilder strBuilder = new StringBuilder(tmpFile.getAbsolutePath());
            strBuilder.append(File.separator);
            return strBuilder.toString();
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Cuts at the first decoded marker only when it sits past index 0, then returns the text after
     * the last decoded separator. For example, if the first marker is at index 12, only the first
     * 12 characters are searched for the separator.
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int i = url.indexOf(StringDecoder.decode(""));
        String name;
        if (i > 0) {
            name = url.substring(0, i);
            if (TextUtils.isEmpty(name)) {
                return "";
            } else {
                url = name;
            }
        }

        // If the separator is absent, lastIndexOf gives -1, so startPos is 0 and the whole
        // remaining string is returned.
        int startPos = url.lastIndexOf(StringDecoder.decode("")) + 1;
        name = url.substring(startPos);
        return name;
    }

    /**
     * Parents are created first because createNewFile fails without them. Its failures are
     * swallowed, so the file may still be missing afterwards.
     */
    public static void createFileIfMissing(File file) {
        if (null != file && !file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            try {
                file.createNewFile();
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Logs the path and the full content at verbose level before writing. Null or empty content
     * returns false and leaves the file as it was.
     */
    public static boolean writeStringChecked(String path, String content) {
        Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + path + StringDecoder.decode("") + content);
        if (!TextUtils.isEmpty(content)) {
            return writeString(path, content);
        }
        return false;
    }

    /**
     * FileOutputStream is opened without append, so any existing content is replaced. Returns true
     * only after write succeeded; exceptions are logged with the path and give false, and the
     * stream is closed in finally either way.
     */
    private static boolean writeFile(String path, byte[] buf) {
        boolean result = false;
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        if (buf == null) {
            buf = new byte[0];
        }
        FileOutputStream outfile = null;
        try {
            File file = new File(path);
            FileUtils.createFileIfMissing(file);
            outfile = new FileOutputStream(file);
            outfile.write(buf);
            result = true;
        } catch (Exception e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e + StringDecoder.decode("") + path);
        } finally {
            IoUtils.close(outfile);
        }
        return result;
    }

    /**
     * On the external branch the directory is created but never pruned. On the internal branch a
     * fixed decoded folder is first pruned to 10 entries, one deletion per call, and subDir is
     * then created beneath it. Both branches end with a separator; a null context or any other
     * Throwable gives "".
     */
    public static String getExternalDirectoryPath(Context context, String subDir) {
        try {
            String path = "";
            String dirPath;
            if (AppUtils.isExternalStorageMounted()) {
                dirPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + subDir + File.separator;
                File file = new File(dirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                path = dirPath;
            } else {
                pruneOldFiles(context, StringDecoder.decode(""), 10, null);
                dirPath = StringDecoder.decode("") + File.separator + subDir;
                path = FileUtils.createDirectory(context, dirPath);
            }
            return path;
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Children go depth first before the directory itself, and their delete results are ignored,
     * so the returned value reflects only the last delete, which fails if any child survived. A
     * null file throws inside the try, is logged and gives false.
     */
    public static boolean deleteRecursively(File file) {
        try {
            if (!file.exists())
                return false;

            if (file.isFile()) {
                return file.delete();
            }

            String subFileNames[] = file.list();
            if (subFileNames != null) {
                for (String name : subFileNames) {
                    File chd = new File(file, name);
                    if (chd.isDirectory()) {
                        deleteRecursively(chd);
                    } else {
                        chd.delete();
                    }
                }
            }
            return file.delete();
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
    }

    /**
     * Unlike the other getters this creates nothing. It returns base + separator + cacheDir, with
     * no trailing separator, only if that path already exists, and otherwise logs and returns "".
     */
    public static String getExistingPath(Context context, String cacheDir) {
        try {
            File file;
            if (AppUtils.isExternalStorageMounted()) {
                file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                file = context.getFilesDir();
            }

            String filePath = file.getAbsolutePath() + File.separator + cacheDir;
            if (new File(filePath).exists()) {
                return filePath;
            }
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable t) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
        return "";
    }

}

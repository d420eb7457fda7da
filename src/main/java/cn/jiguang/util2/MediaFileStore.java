/*
 * Reads and writes small text files in shared external storage through the media content provider.
 * Each public call first sets the static base directory, builds a lookup name, and then picks a
 * path by platform. On Android 10 or later with target SDK 29 or higher it queries the Downloads
 * collection; otherwise it queries the Files collection and, when no row matches, creates the file
 * on disk and inserts a row for it. The content Uri found is opened through the ContentResolver,
 * and a failure after a Uri was found deletes that entry.
 */
package cn.jiguang.util2;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.jiguang.log3.Logger2;

import stringcodec.runtime.decoder.StringDecoder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 基于媒体库的文件操作
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MediaFileStore {

    /**
     * Set once by initBaseDir and kept for the life of the process: a relative path under
     * Downloads on the modern path, an absolute path under external storage otherwise.
     * createFilePath and insertDownloadUri read it, so initBaseDir must run before them.
     */
    private static String baseDir;

    /**
     * Creates the file on disk first, then inserts a Files row for it. It returns null on any
     * error, including a null insert result, because uri.toString() then throws and the catch
     * swallows it.
     */
    private static Uri insertFileUri(Context context, String fileName) {
        Uri uri = null;
        try {
            // On failure createFilePath returns "", and that empty path is still stored in the
            // values.
            String relativePath = createFilePath(fileName);
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), fileName);
            contentValues.put(StringDecoder.decode(""), relativePath);
            contentValues.put(StringDecoder.decode(""), StringDecoder.decode(""));


            uri = contentResolver.insert(MediaStore.Files.getContentUri(StringDecoder.decode("")), contentValues);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uri.toString());
        } catch (Throwable ignored) {

        }
        return uri;
    }

    /**
     * Inserts a Downloads row under baseDir with one column set to 1; clearPendingFlag later
     * writes 0 to a column after a successful write. MediaStore.Downloads needs API 29, so only
     * the modern path calls this.
     */
    private static Uri insertDownloadUri(Context context, String fileName) {
        Uri uri = null;
        try {

            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), fileName);
            contentValues.put(StringDecoder.decode(""), StringDecoder.decode(""));
            contentValues.put(StringDecoder.decode(""), baseDir);
            contentValues.put(StringDecoder.decode(""), Integer.valueOf(1));

            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uri.toString());
        } catch (Throwable ignored) {

        }
        return uri;
    }

    /**
     * With baseDir B and name N, it creates B's missing directories and an empty file B/N, then
     * returns its absolute path. Any exception, such as a denied createNewFile, yields "".
     */
    private static String createFilePath(String fileName) {
        try {
            File file = new File(baseDir + File.separator + fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            return file.getAbsolutePath();
        } catch (Throwable ignored) {

        }
        return "";
    }

    /**
     * Uses filePath as the only selection argument. When a row matches, the Uri is the collection
     * Uri with the row's int id appended; when none matches, it falls back to insertFileUri, so a
     * plain lookup can create the file. A null cursor gives null, and the cursor is always closed
     * in finally.
     */
    private static Uri findFileUri(Context context, String filePath) {
        Uri uri = null;
        Cursor query = null;
        try {
            String selection = StringDecoder.decode("");
            String[] selectionArgs = {filePath};

            query = context.getApplicationContext().getContentResolver().query(MediaStore.Files.getContentUri(StringDecoder.decode("")), null, selection, selectionArgs, null);

            if (query != null) {
                if (query.getCount() > 0) {
                    // Only the first matching row is used when several match.
                    query.moveToFirst();
                    int columnIndex = query.getColumnIndex(StringDecoder.decode(""));
                    uri = Uri.withAppendedPath(MediaStore.Files.getContentUri(StringDecoder.decode("")), String.valueOf(query.getInt(columnIndex)));
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uri.toString());
                } else {
                    uri = insertFileUri(context, filePath);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return uri;
    }

    /**
     * Returns the file text, or "" when the arguments are missing or reading fails. A failure
     * after a Uri was obtained deletes that entry, so the next write starts from a fresh entry.
     */
    public static String readFile(Context context, String fileName) {
        String content = "";
        if (context == null || TextUtils.isEmpty(fileName)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return content;
        }
        initBaseDir(context);
        String filePath = buildRelativePath(context, fileName);
        InputStream inputStream = null;
        Uri uri = null;

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && context.getApplicationInfo().targetSdkVersion >= 29) {//判断是否为高版本SDK
                // Passing false means a missing file is not created here; the null result leads to
                // the IOException below.
                uri = findOrCreateDownloadUri(context, filePath, false);
            } else {
                // This lookup inserts an entry when none exists, so reading on this path can leave
                // an empty file behind.
                uri = findFileUri(context, filePath);
            }
            if (uri == null) {
                throw new IOException(StringDecoder.decode(""));
            }
            inputStream = context.getApplicationContext().getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException(StringDecoder.decode(""));
            }
            content = FileUtils.readStreamString(inputStream);

            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + content);
        } catch (Throwable ignored) {
            // A failed read removes the entry
            if (uri != null) {
                // If the delete itself throws, the stream is closed and that error leaves readFile
                // instead of being swallowed.
                try {
                    int deleted = context.getApplicationContext().getContentResolver().delete(uri, null, null);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + deleted);
                } catch (Throwable deleteError) {
                    GeneralUtils.closeQuietly((Closeable) inputStream);
                    throw deleteError;
                }
            }
        }
        // Closes the stream after both a successful and a handled failed read.
        GeneralUtils.closeQuietly((Closeable) inputStream);

        return content;
    }

    /**
     * Empty content is rejected, so this method cannot clear a file. It returns true once the
     * bytes are flushed.
     */
    public static boolean writeFile(Context context, String fileName, String content) {
        boolean success = false;
        if (context == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(content)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return success;
        }
        initBaseDir(context);
        OutputStream outputStream = null;
        Uri uri = null;
        String filePath = buildRelativePath(context, fileName);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && context.getApplicationInfo().targetSdkVersion >= 29) {//判断是否为高版本SDK
                // On the write side a missing Downloads entry is inserted rather than reported as
                // null.
                uri = resolveDownloadUri(context, filePath);
            } else {
                uri = findFileUri(context, filePath);
            }
            if (uri == null) {
                throw new IOException(StringDecoder.decode(""));
            }

            // Mode "wt" truncates, so shorter new content fully replaces longer old content
            // instead of leaving old bytes after it.
            outputStream = context.getApplicationContext().getContentResolver().openOutputStream(uri, "wt");
            if (outputStream == null) {
                throw new IOException(StringDecoder.decode(""));
            }

            outputStream.write(content.getBytes());
            outputStream.flush();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + filePath + StringDecoder.decode(""));
            // Set before clearPendingFlag, which swallows its own errors, so a failed flag update
            // still reports success.
            success = true;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && context.getApplicationInfo().targetSdkVersion >= 29) {//判断是否为高版本SDK
                if (uri != null) {
                    clearPendingFlag(context, uri);
                }

            }
        } catch (Throwable ignored) {
            // A failed write removes the entry
            if (uri != null) {
                // Same cleanup as in readFile: the entry is removed, and an error from the delete
                // closes the stream and propagates.
                try {
                    int deleted = context.getApplicationContext().getContentResolver().delete(uri, null, null);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + deleted);
                } catch (Throwable deleteError) {
                    GeneralUtils.closeQuietly(outputStream);
                    throw deleteError;
                }
            }
        }
        GeneralUtils.closeQuietly(outputStream);
        return success;
    }

    /**
     * Sets one column of the entry to 0 through an update; any error is ignored and only the log
     * line remains.
     */
    private static void clearPendingFlag(Context context, Uri uri) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uri.toString());
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(StringDecoder.decode(""), Integer.valueOf(0));
            contentResolver.update(uri, contentValues, null, null);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Computes baseDir only while it is empty, so whichever SDK branch the first call takes fixes
     * the value for all later calls. The modern value is relative, starting with the standard
     * Downloads directory name; the legacy value is absolute under getExternalStorageDirectory.
     */
    private static void initBaseDir(Context context) {
        if (context == null) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        if (TextUtils.isEmpty(baseDir)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && context.getApplicationInfo().targetSdkVersion >= 29) {//判断是否为高版本SDK
                baseDir = Environment.DIRECTORY_DOWNLOADS + File.separator + StringDecoder.decode("");
            } else {
                baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + StringDecoder.decode("");
            }
        }

    }

    /**
     * Builds the name under which the file is looked up, depending on the SDK levels.
     */
    private static String buildRelativePath(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return "";
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                && context.getApplicationInfo().targetSdkVersion >= 29) {//判断是否为高版本SDK
            // On the legacy path the name is wrapped in a fixed prefix and suffix, and the result
            // is used as the Files query argument.
            return fileName;//Uri 形式不用拼接file 的路径
        } else {
            return StringDecoder.decode("") + fileName + StringDecoder.decode("");
        }
    }

    /**
     * Write-side variant that inserts a Downloads entry when the query finds none.
     */
    private static Uri resolveDownloadUri(Context context, String fileName) {
        return findOrCreateDownloadUri(context, fileName, true);
    }

    /**
     * Queries Downloads for the name plus a fixed suffix, projecting one column. The first match
     * yields the collection Uri with its int id appended; with no match it inserts using the plain
     * name, but only when insertIfMissing is true. A null cursor or any exception gives null, and
     * the cursor is closed in finally.
     */
    private static Uri findOrCreateDownloadUri(Context context, String fileName, boolean insertIfMissing) {
        Uri uri = null;
        Cursor query = null;
        try {
            String selection = StringDecoder.decode("");
            String[] selectionArgs = {fileName + StringDecoder.decode("")};
            String[] projection = {StringDecoder.decode("")};
            query = context.getApplicationContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (query != null) {
                if (query.getCount() > 0) {
                    query.moveToFirst();
                    int columnIndex = query.getColumnIndex(StringDecoder.decode(""));
                    uri = Uri.withAppendedPath(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(columnIndex))
                    );
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uri.toString());
                } else if (insertIfMissing) {
                    uri = insertDownloadUri(context, fileName);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return uri;
    }
}

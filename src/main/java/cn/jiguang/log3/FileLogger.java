/*
 * Appends SDK log lines to one file, logFileName, inside the logDir subdirectory of the app's
 * files directory, and can wipe that directory. writeLog splits a message into lines, puts a
 * header with timestamp, process name, level and tag on each, and passes each line to writeLine.
 * writeLine queues a TaskExecutor task that takes the shared lock, creates the directory and file
 * if needed, and appends the line. clearLogs takes the same lock, so a wipe never interleaves with
 * an append. The Context comes from JConstants, with Reflection.getApplication as the fallback;
 * with neither, nothing is done.
 */
package cn.jiguang.log3;

import android.content.Context;
import android.util.Log;

import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.internal.JConstants;
import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.Reflection;

import stringguard.runtime.decoder.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {

    /**
     * Both names are public and mutable, and ReportUploader reads them to find the same file, so
     * changing them moves both the writes and the uploads.
     */
    public static String logDir = StringDecoder.decode("");
    public static String logFileName = StringDecoder.decode("");

    /**
     * One shared formatter stamps every line written by writeLog.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""), Locale.ENGLISH);

    /**
     * Guards every file operation in this class and is handed out by getLock.
     */
    private static final Object lock = new Object();

    public static void clearLogs() {
        try {
            synchronized (lock) {
                Context ctx = JConstants.getAppContext(null);
                if (ctx == null) {
                    ctx = Reflection.getApplication();
                }
                if (ctx == null) {
                    return;
                }
                String baseDir = ctx.getFilesDir() + File.separator + logDir + File.separator;
                File baseDirObj = new File(baseDir);
                // There is nothing to delete when the directory is absent.
                if (!baseDirObj.exists()) {
                    baseDirObj.delete();
                    return;
                }
                // listFiles gives null for a non-directory or on an I/O error. Only direct
                // children are deleted, and the results of delete() are not checked.
                if (baseDirObj.listFiles() != null) {
                    File[] files = baseDirObj.listFiles();
                    for (File file : files) {
                        file.delete();
                    }
                }
                baseDirObj.delete();
            }

        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }


    /**
     * Returns before the write happens. Failures while scheduling or inside the task are only
     * logged.
     */
    private static void writeLine(final String line) {
        try {
            TaskExecutor.execute(StringDecoder.decode(""), new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            Context ctx = JConstants.getAppContext(null);
                            if (ctx == null) {
                                ctx = Reflection.getApplication();
                            }
                            if (ctx == null) {
                                return;
                            }
                            String baseDir = ctx.getFilesDir() + File.separator + logDir + File.separator;
                            File srcFile = new File(baseDir + logFileName);
                            File logDirObj = srcFile.getParentFile();
                            // The parent must exist first, because createNewFile throws an
                            // IOException when it is missing.
                            if (!logDirObj.exists()) {
                                logDirObj.mkdirs();
                            }
                            if (!srcFile.exists()) {
                                srcFile.createNewFile();
                                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + srcFile.getName());
                            }
                            // The newline is added here, so callers pass lines without a
                            // terminator.
                            FileUtils.appendToFile(srcFile, line + "\n");
                        }
                    } catch (Throwable e) {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * 添加SDK端日志到本地
     * 每行格式：currentTime + " " + processName + " " + level + tag + " " + prefix + line
     */
    public static void writeLog(String level, String logFileName, String who, String msg, Throwable throwable) {
        // A null or blank who is replaced with a default. A null msg drops the whole call, even
        // when a throwable is given.
        if (who == null || who.trim().equals("")) {
            who = StringDecoder.decode("");
        }
        if (msg == null) return;
        try {
            String currentTime = dateFormat.format(new Date());
            StringReader sr = new StringReader(msg);
            // readLine splits on \n, \r and \r\n. For example, "a\nb" becomes two writeLine calls
            // with the same timestamp header.
            BufferedReader br = new BufferedReader(sr, 256);
            String line;
            String prefix = StringDecoder.decode("") + who + StringDecoder.decode("");
            String appInfo = DeviceInfo.getProcessName(Reflection.getApplication());
            try {
                while ((line = br.readLine()) != null) {
                    String lastLine = currentTime + " " + appInfo + " " + level + StringDecoder.decode("") + logFileName + StringDecoder.decode("") + " " + prefix + line;
                    writeLine(lastLine);
                }
            } catch (IOException e) {
                Logger2.error(StringDecoder.decode(""), e.getMessage());
            }
            if (throwable != null) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                String coutStack = stringWriter.toString();
                // The stack trace goes out as one entry that carries its own newlines, with only
                // the time and level as its header.
                String lastLine = currentTime + " " + level + coutStack;
                writeLine(lastLine);
            }
        } catch (Throwable e) {
            Log.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public static Object getLock() {
        return lock;
    }
}

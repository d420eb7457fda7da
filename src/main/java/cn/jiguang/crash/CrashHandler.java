/*
 * Keeps a JSON array of crash records in a file under the app's files directory and gets it sent
 * to the server. It acts as the process-wide default uncaught-exception handler, or is called
 * through handleException. Each throwable is merged into the stored array, counting repeats of the
 * same stack trace, the file is rewritten and a CrashReportTask is submitted. For uncaught crashes
 * it also waits up to two seconds for pending work, then passes the crash to the handler installed
 * before it. The enabled flag is persisted through PreferenceStore, and register must be called
 * before uncaught crashes reach this class.
 */
package cn.jiguang.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.internal.JConstants;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.FileUtils;

import guzzle.guzzle.strings.StringDecoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK崩溃处理器，负责捕获和处理应用崩溃事件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The single instance, whose constructor runs at class load and reads the stored flag at that
     * moment.
     */
    private static CrashHandler Crash = new CrashHandler();
    /**
     * The handler that was installed before register. It is captured only while null, so repeated
     * register calls keep the first one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    public boolean enabled = true;
    private final Object notify = new Object();
    /**
     * Upper bound, in characters, on the stored text. Past this bound a new record replaces the
     * oldest one instead of being appended.
     */
    private static int MESSAGE_LOG_MAX_LEN = 1024 * 1024;

    private CrashHandler() {
        enabled = PreferenceStore.getValue(JConstants.getAppContext(null), ConfigItem.booleanTrue());
    }

    public static CrashHandler getInstance() {
        return Crash;
    }

    /**
     * 从文件读取崩溃记录并追加本次崩溃
     */
    private JSONArray loadErrors(Context context, Throwable throwable) {
        String content = FileUtils.readFileString(FileUtils.getFilesDirFile(context,
                StringDecoder.decode("")));
        boolean noSavedErrors = TextUtils.isEmpty(content);
        JSONArray saved = null;
        int contentSize = 0;
        if (!noSavedErrors) {
            try {
                saved = new JSONArray(content);
            } catch (JSONException ignored) {
                // An unreadable file is dropped. The crash starts a fresh array with contentSize
                // 0, and recordCrash then overwrites the file.
                return appendError(context, saved, contentSize, throwable);
            }
            // The stored text length serves appendError as a size estimate, so the array does not
            // have to be serialized again.
            contentSize = content.length();
        }
        return appendError(context, saved, contentSize, throwable);
    }

    /**
     * 追加新的崩溃记录
     */
    private JSONArray appendError(Context context, JSONArray saved, int contentSize, Throwable throwable) {
        // Adds the offset from ServerTimeSync so that record times follow the server clock rather
        // than the device clock.
        long errorTime = System.currentTimeMillis() + ServerTimeSync.getServerTimeOffset(context);
        JSONObject target = null;
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String reportStack = stringWriter.toString();

        if (saved == null) {
            saved = new JSONArray();
        }
        try {
            // Records are matched on the full printed stack trace. A match only raises its count
            // and updates its time, so a crash that repeats keeps a single entry.
            for (int j = 0; j < saved.length(); j++) {
                target = saved.optJSONObject(j);
                if (target != null && reportStack.equals(target.getString(StringDecoder.decode("")))) {
                    int newCount = target.getInt(StringDecoder.decode(""));
                    target.put(StringDecoder.decode(""), newCount + 1);
                    target.put(StringDecoder.decode(""), errorTime);
                    break;
                }
                // Reset on each miss, so target is non-null after the loop only when a match broke
                // out of it. The branch below depends on this.
                target = null;
            }
            if (target == null) {
                JSONObject newData = new JSONObject();
                newData.put(StringDecoder.decode(""), errorTime);
                newData.put(StringDecoder.decode(""), reportStack);
                newData.put(StringDecoder.decode(""), summarizeThrowable(throwable));
                newData.put(StringDecoder.decode(""), 1);
                newData.put(StringDecoder.decode(""), DeviceInfo.getNetworkType(context));
                PackageInfo packageInfo = DeviceInfo.getPackageInfo3(context, 1);
                if (packageInfo != null) {
                    String name = packageInfo.versionName;
                    if (name == null) {
                        name = StringDecoder.decode("");
                    }
                    String code = "" + packageInfo.versionCode;
                    newData.put(StringDecoder.decode(""), name);
                    newData.put(StringDecoder.decode(""), code);
                }
                // Example: 1,048,000 stored characters plus a 700-character record gives
                // 1,048,700. That is not below 1,048,576, so the record replaces the oldest entry
                // instead of growing the array.
                int mergeSize = contentSize + newData.toString().length();
                if (mergeSize < MESSAGE_LOG_MAX_LEN) {
                    saved.put(newData);
                } else {
                    // 超出容量时覆盖时间最早的记录
                    long minTime = -1;
                    int minTimePos = 0;
                    for (int i = 0; i < saved.length(); i++) {
                        target = saved.optJSONObject(i);
                        if (target != null) {
                            long time = target.optLong(StringDecoder.decode(""));
                            // -1 marks that no time has been seen yet, so the first object's time
                            // is taken and after that only strictly smaller times. On a tie the
                            // earlier index is kept.
                            if ((minTime == -1) || (time < minTime)) {
                                minTime = time;
                                minTimePos = i;
                            }
                        }
                    }
                    // Putting at an existing index replaces that element, so the array length
                    // stays the same.
                    saved.put(minTimePos, newData);
                }
            }
        } catch (Throwable e) {
        }
        return saved;
    }

    /**
     * 保存崩溃记录到文件
     */
    private void saveErrors(Context context, JSONArray savedErrors) {
        String content = null;
        if (savedErrors != null) {
            content = savedErrors.toString();
        }
        // Nothing is written when there is no array or it serializes to empty text.
        if (!TextUtils.isEmpty(content)) {
            File file = FileUtils.getFilesDirFile(context, StringDecoder.decode(""));
            if (file != null) {
                FileUtils.writeEncodedToFile(file, content);
            }
        }
    }

    /**
     * 处理崩溃事件
     */
    private void recordCrash(Throwable throwable) {
        if (!enabled) {
            return;
        }
        Context context = JConstants.getAppContext(null);

        if (context != null) {
            JSONArray data = loadErrors(context, throwable);

            // The old file is deleted first, and then the merged array, which already holds the
            // old records, is written back.
            CrashHandler.clearSavedErrors(context);
            saveErrors(context, data);
        } else {
            Logger2.error(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        }
    }

    private String summarizeThrowable(Throwable e) {
        String sum = e.toString();
        try {
            String[] messages = sum.split(StringDecoder.decode(""));
            if (messages.length > 1) {
                // Splits the throwable's toString text and scans the pieces from last to first. It
                // returns the first piece that ends with either suffix. When there is only one
                // piece, none matches, or the split fails, the whole text is kept.
                for (int i = messages.length - 1; i >= 0; i--) {
                    if (messages[i].endsWith(StringDecoder.decode("")) || messages[i].endsWith(StringDecoder.decode(""))) {
                        return messages[i];
                    }
                }
            }
        } catch (NullPointerException ex) {
        } catch (PatternSyntaxException exx) {
        }
        return sum;
    }

    /**
     * 读取已保存的崩溃记录
     */
    public static JSONArray loadSavedErrors(Context context) {
        String content = FileUtils.readFileString(FileUtils.getFilesDirFile(context, StringDecoder.decode("")));
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONArray saved = null;
        try {
            saved = new JSONArray(content);
        } catch (JSONException ignored) {
        }
        return saved;
    }

    /**
     * 清除已保存的崩溃记录
     */
    public static void clearSavedErrors(Context context) {
        if (context == null) {
            Logger2.warn(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }
        File file = FileUtils.getFilesDirFile(context, StringDecoder.decode(""));
        FileUtils.deleteFile(file);
    }

    /**
     * Blocks on the notify monitor for as long as TaskExecutor reports a pending task under the
     * given name. Zero waits with no limit. A positive timeout is a total budget in milliseconds,
     * recomputed after each wake-up: with 2000 ms and a wake-up after 1500 ms, it waits at most
     * 500 ms more. A negative timeout throws IllegalArgumentException.
     */
    public final void waitForReports(long timeout) throws InterruptedException {
        synchronized (notify) {
            long now = System.currentTimeMillis();
            if (timeout < 0) {
                throw new IllegalArgumentException(StringDecoder.decode(""));
            }
            if (timeout == 0) {
                while (TaskExecutor.isPending(StringDecoder.decode(""))) {
                    notify.wait(0);
                }
            } else {
                long waited = 0;
                while (TaskExecutor.isPending(StringDecoder.decode(""))) {
                    long toWait = timeout - waited;
                    if (toWait <= 0) {
                        return;
                    }
                    notify.wait(toWait);
                    // Elapsed time is measured from entry, so early wake-ups do not extend the
                    // total wait.
                    waited = System.currentTimeMillis() - now;
                }
            }
        }
    }

    /**
     * Persists the flag so the constructor reads it on the next start. Calling this while already
     * enabled writes nothing.
     */
    public void enable(Context context) {
        if (!enabled) {
            enabled = true;
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            PreferenceStore.putAll(JConstants.getAppContext(context),
                    new ConfigItem[]{ConfigItem.booleanTrue().setValue(Boolean.TRUE)});
        }
    }

    public void register() {
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void disable(Context context) {
        if (enabled) {
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            enabled = false;
            PreferenceStore.putAll(JConstants.getAppContext(context),
                    new ConfigItem[]{ConfigItem.booleanTrue().setValue(Boolean.FALSE)});
        }
    }

    public void reportSavedErrors(Context context) {
        if (context == null) {
            Logger2.warn(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }
        // Reports are submitted only once ServerTimeSync says the device is registered. Otherwise
        // the records stay in the file for a later call.
        if (!ServerTimeSync.isRegistered(context)) {
            return;
        }
        try {
            CrashReportTask task_report = new CrashReportTask();
            TaskExecutor.submit(StringDecoder.decode(""), task_report);
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""),
                    StringDecoder.decode("") + e);
        }
    }

    /** Records a crash caught elsewhere (command 93, SafeRunnable) and reports it, without ending the app. */
    public void handleException(Thread thread, Throwable throwable) {
        if (enabled) {
            recordCrash(throwable);
            TaskExecutor.submit(StringDecoder.decode(""), new CrashReportTask());
        }
    }

    /**
     * 全局异常处理函数
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A disabled handler records nothing but still forwards the crash below.
        if (!enabled) {
            Logger2.verbose(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        } else {
            Logger2.verbose(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            recordCrash(throwable);
            try {
                CrashReportTask task_report = new CrashReportTask();
                TaskExecutor.submit(StringDecoder.decode(""), task_report);
                // Gives the report task up to two seconds before the crash is handed to the
                // previous handler, which may end the process.
                waitForReports(2000);
            } catch (Throwable e) {
                Logger2.error(StringDecoder.decode(""),
                        StringDecoder.decode("") + e);
            }
        }
        // The self check keeps this handler from calling itself when it was captured as its own
        // predecessor.
        if (defaultHandler != this && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

}

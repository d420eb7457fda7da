/*
 * Singleton that appends the packets for other uids to one file per uid under the app's files
 * directory, and deletes that file when sendAck is called for the uid. start keeps the application
 * context and logs how many such files are waiting, and onTaskResult only counts and logs
 * unanswered wake requests.
 */
package cn.jiguang.wakeup;

import android.content.Context;

import cn.jiguang.log3.Logger2;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps the packets the long connection receives for another uid (an app that shares the
 * connection) until that app acknowledges them.
 */
public class WakeupManager {
    private static final String DIR = "jwake";
    private static volatile WakeupManager instance;
    /**
     * Set by start; the other methods use the context passed to them instead.
     */
    private Context context;
    /**
     * Grows for the life of the process and is never reset; only logged.
     */
    private int failedTasks;

    public static WakeupManager getInstance() {
        if (instance == null) {
            synchronized (WakeupManager.class) {
                if (instance == null) {
                    instance = new WakeupManager();
                }
            }
        }
        return instance;
    }

    private static File dir(Context context) {
        // Each file in this directory is named by the decimal uid.
        return new File(context.getFilesDir(), DIR);
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        retryPendingWake(context);
    }

    /** Result of a wake request (commands 30/32) that got no answer in time. */
    public void onTaskResult(Context context, int cmd) {
        failedTasks++;
        Logger2.debug("WakeupManager", "no answer to cmd " + cmd + ", failed " + failedTasks);
    }

    public void retryPendingWake(Context context) {
        File[] pending = dir(context).listFiles();
        Logger2.debug("WakeupManager", "pending wake messages: " + (pending == null ? 0 : pending.length));
    }

    public void handleReceivedMessage(Context context, long uid, byte[] data) {
        try {
            File d = dir(context);
            // Gives up silently if the directory can't be created.
            if (!d.exists() && !d.mkdirs()) {
                return;
            }
            // Append mode: packets for the same uid pile up back to back in one file.
            FileOutputStream out = new FileOutputStream(new File(d, String.valueOf(uid)), true);
            out.write(data);
            out.close();
        } catch (Throwable e) {
            Logger2.warn("WakeupManager", "store failed: " + e);
        }
    }

    public void sendAck(Context context, long uid) {
        deleteCacheFile(context, String.valueOf(uid));
    }

    public static void deleteCacheFile(Context context, String name) {
        File f = new File(dir(context), name);
        if (f.exists()) {
            // Missing files are skipped, and the result of delete is ignored.
            f.delete();
        }
    }
}

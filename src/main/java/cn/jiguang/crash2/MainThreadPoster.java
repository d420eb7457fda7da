/*
 * Binds its Handler to the main Looper at construction, so posted tasks run later on the main
 * thread, whichever thread posts them.
 */
package cn.jiguang.crash2;

import android.os.Handler;
import android.os.Looper;

/** Posts to the main thread. */
public class MainThreadPoster implements ThreadPoster {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public Thread getThread() {
        return Looper.getMainLooper().getThread();
    }
}

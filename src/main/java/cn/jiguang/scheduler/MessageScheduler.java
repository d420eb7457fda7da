/*
 * Runs numbered tasks after a delay on one shared background looper, either once or repeatedly
 * until cancelled. getInstance supplies the single scheduler, and start2 must succeed before any
 * scheduling call has an effect. Each task is stored in a map under its id, and a delayed empty
 * message whose what is that same id is posted to the handler. When the message arrives,
 * TaskHandler looks the task up and runs it. It then either posts the next run or drops the task,
 * depending on the mode that the scheduling method set.
 */
package cn.jiguang.scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.log3.Logger2;
import cn.jiguang.dispatch.HeartbeatManager;

import obfuscation.strings.decoder.StringDecoder;

import java.util.concurrent.ConcurrentHashMap;

//全局唯一
public class MessageScheduler {

    /**
     * volatile lets the double-checked locking in getInstance skip the lock, while other threads
     * still see a fully constructed instance.
     */
    private static volatile MessageScheduler instance;
    private static final Object lock = new Object();
    private boolean started = false;
    /**
     * Stays null until start2 runs with a non-null context; until then hasTask returns false and
     * the other public methods return without doing anything.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Keys are task ids, and each key is also the Message.what of its pending message. One id
     * holds one task, so a later put replaces the earlier task.
     */
    private ConcurrentHashMap<Integer, ScheduledTask> tasks = new ConcurrentHashMap<Integer, ScheduledTask>();


    private MessageScheduler() {
    }

    public static MessageScheduler getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MessageScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * 启动消息调度
     *
     * @param context 上下文
     */
    public synchronized void start2(Context context) {
        // A null context returns without setting started, so a later call with a valid context can
        // still start the scheduler.
        if (started) return;
        if (context == null) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            if (handlerThread == null || !handlerThread.isAlive()) {
                // run is wrapped so that a RuntimeException escaping the looper is logged with the
                // thread name and id instead of propagating.
                handlerThread = new HandlerThread(StringDecoder.decode("")) {
                    @Override
                    public void run() {
                        try {
                            super.run();
                        } catch (RuntimeException e) {
                            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e + StringDecoder.decode("") + Thread.currentThread().getName() + StringDecoder.decode("") + Thread.currentThread().getId());
                        }
                    }
                };
                handlerThread.start();
            }
            // If the thread's looper is null, or any step throws, tasks run on the main looper
            // instead.
            handler = new TaskHandler(handlerThread.getLooper() == null ? Looper.getMainLooper() : handlerThread.getLooper());
        } catch (Exception e) {
            handler = new TaskHandler(Looper.getMainLooper());
        }
        started = true;
    }

    /**
     * 检查编号任务是否待执行
     *
     * @param taskId 编号
     * @return 是否待执行
     */
    public boolean hasTask(int taskId) {
        if (handler == null) return false;
        // Checks the queue, not the map. Inside a repeating task's own handle call its next
        // message is not yet posted, so this returns false for that id.
        return handler.hasMessages(taskId);
    }

    /**
     * 取消特定编号的任务
     *
     * @param taskId 编号
     */
    public void cancel(int taskId) {
        if (handler == null) return;
        // Both the entry and any queued message are removed. If the message was already dequeued,
        // handleMessage finds no task and only logs.
        tasks.remove(taskId);
        handler.removeMessages(taskId);
    }

    /**
     * 调度任务只执行一次
     *
     * @param taskId   编号
     * @param interval 间隔
     * @param task     执行体
     */
    public void scheduleOnce(int taskId, long interval, ScheduledTask task) {
        if (handler == null) return;
        // mode 2: run once
        task.mode = 2;
        tasks.put(taskId, task);
        // Removing the pending message means the newest call wins: scheduleOnce(5, 1000, a)
        // followed at once by scheduleOnce(5, 3000, b) runs only b, about 3000 ms later.
        if (handler.hasMessages(taskId)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + taskId);
            handler.removeMessages(taskId);
        } else {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + taskId);
        }
        handler.sendEmptyMessageDelayed(taskId, interval);
    }

    /**
     * 反复调度任务，只有使用 cancel 方法才能取消任务执行
     *
     * @param taskId   编号
     * @param interval 间隔
     * @param task     执行体
     */
    public void scheduleRepeat(int taskId, long interval, ScheduledTask task) {
        if (handler == null) return;
        // The interval set here only delays the first run; handleMessage computes every later
        // delay from the heartbeat interval.
        task.interval = interval;
        // mode 1: repeat
        task.mode = 1;
        tasks.put(taskId, task);
        // Removing the old message keeps one pending message per id, so calling this twice does
        // not run the task twice per period.
        if (handler.hasMessages(taskId)) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            handler.removeMessages(taskId);
        }
        handler.sendEmptyMessageDelayed(taskId, interval);
    }


    public class TaskHandler extends Handler {
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // msg.what carries the task id used as the map key.
                ScheduledTask task = tasks.get(msg.what);
                if (task != null) {
                    try {
                        task.handle(msg);
                    } finally {
                        // The heartbeat interval is treated as seconds and multiplied by 1000; for
                        // example, 270 gives a next run 270000 ms later.
                        if (task.mode == 1) {
                            // reschedule, also after a failed run ! //尤其注意，会使用最新的backoff间隔
                            sendEmptyMessageDelayed(msg.what, HeartbeatManager.getInstance().getHeartbeatInterval() * 1000);
                        } else {
                            // One-shot tasks leave the map after running, even if handle threw, so
                            // the id no longer resolves to them.
                            tasks.remove(msg.what);
                        }
                    }
                } else {
                    // Reached when the task was cancelled after its message had already been
                    // dequeued.
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + msg.what);
                }
            } catch (Throwable e) {
                //如果出现异常，不抛出来，返回收集日志
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
        }
    }
}

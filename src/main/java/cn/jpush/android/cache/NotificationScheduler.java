/*
 * Stores local notifications as rows in CacheDatabase and shows each one through a service action
 * once its start time arrives. addNotification inserts or replaces a row and, if the notification
 * is due within 300000 ms, posts a one-shot check to a Handler on the main looper. refreshAsync
 * hands work to an executor; that work first sends rows returned by the due query, then posts
 * checks for rows in the next 300000 ms window. Most entry points synchronize on the single shared
 * instance, but posted checks run later on the main thread without that lock.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.ExceptionReportingTask;

import strings.encrypted.decoder.StringDecoder;

/**
 * 通知调度器 - 单例模式
 * 负责管理本地通知的调度、取消和恢复
 */
public class NotificationScheduler {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile NotificationScheduler instance;
    private static final Object lock = new Object();

    /**
     * Bound to the main looper, so every check posted by scheduleCheck runs on the main thread,
     * whichever thread scheduled it.
     */
    private Handler handler;
    /**
     * Context from the first getInstance call; removeNotification and clearAllNotifications clear
     * shown notifications with it rather than with their own argument.
     */
    private Context context;
    private String packageName;

    private NotificationScheduler(Context context) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * Static accessor the posted Runnable uses to reach this instance's context.
     */
    public static Context getContext(NotificationScheduler scheduler) {
        return scheduler.context;
    }

    public static NotificationScheduler getInstance(Context context) {
        Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        // Only the first call creates the instance; the context passed by any later call is
        // ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NotificationScheduler(context);
                }
            }
        }
        return instance;
    }

    /**
     * 调度检查任务 - 单次
     * @param delayMs 延迟时间（毫秒）
     */
    private synchronized void scheduleCheck(final long notificationId, long delayMs, final int priority) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        if (handler != null) {
            // The check reads the record when it fires rather than now, so it sees changes made in
            // between; it never reposts itself.
            Runnable checkTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        CacheDatabase db = CacheDatabase.getInstance(getContext(NotificationScheduler.this));
                        CacheEntry notification = db.getRecord(notificationId, 0);
                        if (notification != null) {
                            // A record with status 1 is rewritten with type 0 and 1 in the next
                            // argument, and nothing is sent.
                            if (notification.getStatus() != 1) {
                                // A type above 1 counts down by one per check, e.g. type 3 becomes
                                // 2, without sending; another check must run before it reaches 1.
                                if (notification.getType() > 1) {
                                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                                    db.updateRecord(
                                            notification.getMsgId(),
                                            notification.getType() - 1,
                                            0,
                                            0,
                                            notification.getExtra(),
                                            notification.getStartTime(),
                                            notification.getEndTime()
                                    );
                                } else if (notification.getType() == 1) {
                                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                                    long currentTime = System.currentTimeMillis();
                                    // Sends only once the start time has passed; a check firing
                                    // early, e.g. for a start 1000 ms ahead, only logs and leaves
                                    // the row at type 1.
                                    if (notification.getStartTime() <= currentTime) {
                                        sendNotificationAction(getContext(NotificationScheduler.this), notification.getExtra());
                                        // After sending, writes type 0, the same state
                                        // processDueNotifications writes for rows it sends.
                                        db.updateRecord(
                                                notification.getMsgId(),
                                                0,
                                                0,
                                                0,
                                                notification.getExtra(),
                                                notification.getStartTime(),
                                                notification.getEndTime()
                                        );
                                    } else {
                                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                                    }
                                } else {
                                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                                }
                            } else {
                                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                                db.updateRecord(
                                        notification.getMsgId(),
                                        0,
                                        1,
                                        0,
                                        notification.getExtra(),
                                        notification.getStartTime(),
                                        notification.getEndTime()
                                );
                            }
                        }
                    } catch (Exception e) {
                        // A failure inside the check is logged and swallowed, so the exception
                        // does not propagate out of run().
                        Logger.e(StringDecoder.decode(""), StringDecoder.decode("")+ e.getMessage());
                    }
                }
            };

            // A zero or negative delay, as when the start time is already past, posts the check to
            // run as soon as the looper reaches it.
            if (delayMs <= 0) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                handler.post(checkTask);
            } else {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("")+ delayMs);
                handler.postDelayed(checkTask, delayMs);
            }
        }
    }

    /**
     * Static wrapper so the anonymous task in refreshAsync can reach the private processing
     * method.
     */
    public static void dispatchDueNotifications(NotificationScheduler scheduler, Context context) {
        scheduler.processDueNotifications(context);
    }

    /**
     * 处理到期的通知
     */
    private synchronized void processDueNotifications(Context ctx) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));

        CacheDatabase db = CacheDatabase.getInstance(ctx);
        // acquire and release must stay paired; release sits in finally so an exception while
        // reading rows cannot leave the database held.
        if (db.acquire(false)) {

            Cursor cursor = null;
            CacheEntry notification = null;
            try {
                cursor = db.queryByTypeSince(1, System.currentTimeMillis());
                if (cursor.moveToFirst()) {
                    do {
                        notification = CacheDatabase.readRow(cursor);
                        if (notification != null) {
                            // Each row is sent and then rewritten with type 0 before the cursor
                            // moves on.
                            sendNotificationAction(ctx, notification.getExtra());
                            db.updateRecord(notification.getMsgId(), 0, 0, 0, notification.getExtra(), notification.getStartTime(), notification.getEndTime());
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("")+ e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.release(false);
            }
        } else {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    /**
     * 发送通知动作
     */
    public void sendNotificationAction(Context context, String extra) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        // Puts the stored JSON text under one key in a Bundle and hands it to JCoreHelper with a
        // fixed action and component name.
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(""), extra);
        String action = StringDecoder.decode("");
        String componentName = StringDecoder.decode("");
        JCoreHelper.runActionWithService(context, action, componentName, bundle);
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * 移除通知
     */
    public synchronized boolean removeNotification(Context context, long notificationId) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        // ids are handled as int values
        long id = (int) notificationId;
        int delete = 0;
        try {
            CacheDatabase db = CacheDatabase.getInstance(context);
            CacheEntry notification = db.getRecord(id, 0);
            if (notification != null) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("")+ notification.getType());
                db.deleteById(id);
                JPushInterface.clearNotificationById(this.context, (int)id);
                delete = 1;
            }
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("")+ e.getMessage());
        }
        // True only when a record was found and the delete and clear calls finished without
        // throwing.
        return delete > 0 ? true : false;
    }

    /**
     * 添加通知
     */
    public synchronized boolean addNotification(Context context, JPushLocalNotification notification) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        long currentTime = System.currentTimeMillis();
        // Negative when the broadcast time is already past, which scheduleCheck treats as run now.
        long delayMs = notification.getBroadcastTime() - currentTime;

        if (CacheUtils.isFlagEnabled(context)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        long notificationId = notification.getNotificationId();
        try {
            CacheDatabase db = CacheDatabase.getInstance(context);
            // An existing row for the id is replaced rather than duplicated; both paths store type
            // 1, the JSON form, the broadcast time as start and the current time as the last
            // field.
            if (db.getRecord(notificationId, 0) != null) {
                db.updateRecord(
                        notificationId,
                        1,
                        0,
                        0,
                        notification.toJSON(),
                        notification.getBroadcastTime(),
                        currentTime
                );
            } else {
                db.insertRecord(
                        notificationId,
                        1,
                        0,
                        0,
                        notification.toJSON(),
                        notification.getBroadcastTime(),
                        currentTime
                );
            }
        } catch (Exception e) {
            // A storage failure is only logged; the method still schedules a check and returns
            // true.
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("")+ e.getMessage());
        }

        // Only notifications due within 300000 ms get a check here: 60000 ms ahead is posted,
        // 600000 ms ahead is not, and in this class only scheduleUpcoming posts checks for such
        // rows later.
        if (delayMs < 300000) {
            scheduleCheck(notification.getNotificationId(), delayMs, 0);
        }

        return true;
    }

    /**
     * 清除所有通知
     */
    public synchronized void clearAllNotifications(Context context) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));

        // Clears each shown notification whose id the database returns; a null or empty array does
        // nothing.
        int[] ids = CacheDatabase.getInstance(context).getIds();
        if(ids != null && ids.length > 0){
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            for(int id:ids){
                JPushInterface.clearNotificationById(this.context, id);
            }
        }
    }

    /**
     * 调度即将到来的通知
     */
    public synchronized void scheduleUpcoming(Context context) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));

        CacheDatabase db = CacheDatabase.getInstance(context);
        if (db.acquire(false)) {

            Cursor cursor = null;
            try {
                long currentTime = System.currentTimeMillis();
                // The same 300000 ms window that addNotification uses for direct scheduling.
                long timeWindow = 300000;
                
                cursor = db.queryByTimeRange(currentTime, timeWindow);
                if (cursor.moveToFirst()) {
                    do {
                        CacheEntry entry = CacheDatabase.readRow(cursor);
                        if (entry != null) {
                            // Delay is measured from the time taken before the query; a start
                            // 120000 ms ahead posts a check 120000 ms later, and a start already
                            // past gives a negative delay that posts at once.
                            long entryDelay = entry.getStartTime() - currentTime;
                            scheduleCheck(entry.getMsgId(), entryDelay, 0);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.e(StringDecoder.decode(""), StringDecoder.decode("")+ e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.release(false);
            }
        } else {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    /**
     * 异步刷新
     */
    public void refreshAsync(Context context) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        final Context ctx = context;
        final ExceptionReportingTask errorHandler = new ExceptionReportingTask(StringDecoder.decode("")) {
            @Override
            public void doWork() {
                // Due rows are sent first, then checks are posted for the upcoming window; each
                // call takes the instance lock in turn.
                dispatchDueNotifications(NotificationScheduler.this, ctx);
                NotificationScheduler.this.scheduleUpcoming(ctx);
            }
        };
        JCoreHelper.futureExecutor(ctx, StringDecoder.decode(""), errorHandler);
    }

}

/*
 * Reads and writes typed configuration items in Android SharedPreferences: an item's key picks the
 * preference file and its group picks the entry name inside that file. Opened preference objects
 * are kept in a static concurrent map, and the first open of a file runs migration checks that
 * move values from older file or entry names. Reads fall back to the item's own value, can retry a
 * freshly opened file for forced items, and decrypt string values of synced items, which writes
 * encrypt. Writes made on the main thread are queued to a main-looper handler that hands the flush
 * to TaskExecutor, while other threads commit at once.
 */
package cn.jiguang.cache3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.log3.Logger2;
import cn.jiguang.startup.SdkBootstrap;

import strings.decoder.runtime.StringDecoder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceStore {

    /**
     * Maps a preference file name to its opened SharedPreferences; filled only by
     * getCachedPreferences, and no entry is ever removed, so clearPreferences empties a file's
     * contents but keeps its cached object.
     */
    private static final Map<String, SharedPreferences> preferencesCache = new ConcurrentHashMap<>();

    /**
     * When loadValue finds nothing stored, item.value is returned instead; for example, an int
     * item holding 0 with no stored entry yields 0, while a stored 5 yields 5.
     */
    public static <T> T getValue(Context c, ConfigItem<T> item) {
        T value = loadValue(c, item);
        if (value != null) {
            return value;
        }
        return item.value;
    }

    /**
     * The runtime type of defaultValue decides which getter is used, so a null default or a type
     * other than the five handled gives null. A missing entry also gives null, which lets callers
     * tell absence apart from a stored value. A getter failure, such as the stored type differing
     * from the default's type, is swallowed and also gives null.
     */
    private static <T> T readPreference(SharedPreferences preferences, String key, T defaultValue) {
        if (preferences != null && preferences.contains(key)) {
            try {
                if (defaultValue instanceof Boolean) {
                    return (T) (Boolean) preferences.getBoolean(key, (Boolean) defaultValue);
                }
                if (defaultValue instanceof String) {
                    return (T) preferences.getString(key, (String) defaultValue);
                }
                if (defaultValue instanceof Integer) {
                    return (T) (Integer) preferences.getInt(key, (Integer) defaultValue);
                }
                if (defaultValue instanceof Long) {
                    return (T) (Long) preferences.getLong(key, (Long) defaultValue);
                }
                if (defaultValue instanceof Float) {
                    return (T) (Float) preferences.getFloat(key, (Float) defaultValue);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // Copies the source value into the target when the target has none, then clears the source.
    private static <T> void migrateValue(Context c, ConfigItem<T> target, ConfigItem<T> source) {
        // An existing target value always wins. Both writes go through putAll, so on the main
        // thread they are deferred, and setting the source to null removes its entry in
        // writeValue.
        T value = loadValue(c, target);
        if (value == null) {
            value = loadValue(c, source);
            if (value != null) {
                putAll(c, target.setValue(value));
                putAll(c, source.setValue(null));
            }
        }
    }

    /**
     * apply writes to disk asynchronously; an empty key or unavailable context finds no
     * preferences and nothing happens.
     */
    public static void clearPreferences(Context c, String key) {
        SharedPreferences preferences = getCachedPreferences(c, key);
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
    }

    /**
     * Items are grouped by file key so each file gets a single editor and a single synchronous
     * commit, with a warning logged when a commit returns false. An item whose file cannot be
     * opened gets a null editor, which writeValue ignores, so that item is skipped and the next
     * item with the same key tries to open the file again.
     */
    private static void commitAll(final Context c, boolean restrict, final ConfigItem<?>... items) {
        try {
            TaskCallback task = new TaskCallback() {
                @Override
                public void execute() {
                    try {
                        Map<String, SharedPreferences.Editor> editorMap = new HashMap<>();
                        for (ConfigItem<?> item : items) {
                            SharedPreferences.Editor editor = editorMap.get(item.key);
                            if (editor == null) {
                                SharedPreferences preferences = getPreferences(c, item.key);
                                if (preferences != null) {
                                    editor = preferences.edit();
                                    editorMap.put(item.key, editor);
                                }
                            }
                            // The item's group is the entry name inside the file, and synced
                            // decides whether a string is encrypted.
                            putValue(editor, item.group, item.value, item.synced);
                        }
                        for (String key : editorMap.keySet()) {
                            SharedPreferences.Editor editor = editorMap.get(key);
                            if (editor != null) {
                                if (!editor.commit()) {
                                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + key);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
                    }
                }
            };
            // With restrict the task is queued on MainTaskRunner without the 100 ms delay and runs
            // later during a flush; otherwise it runs in the calling thread before commitAll
            // returns.
            if (restrict) {
                MainTaskRunner.post(task, false);
            } else {
                task.run();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null or empty item arrays are ignored. On the main thread the commit is deferred through
     * MainTaskRunner instead of running in the caller, so a read that follows straight away can
     * still see the old stored value; other threads commit synchronously through saveAll.
     */
    public static void putAll(final Context c, final ConfigItem<?>... items) {
        if (items == null || items.length <= 0) {
            return;
        }
        if (isMainThread()) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            commitAll(c, true, items);
        } else {
            saveAll(c, items);
        }
    }

    /**
     * Public entry point for writing one entry into an editor the caller owns, with the same
     * null-removal and encryption rules as writeValue.
     */
    public static void putValue(SharedPreferences.Editor editor, String key, Object value, boolean synced) {
        writeValue(editor, key, value, synced);
    }

    /**
     * Compares thread ids with the main looper's thread; if that check throws, the caller is
     * treated as on the main thread, so writes take the deferred route.
     */
    private static boolean isMainThread() {
        try {
            if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            return true;
        }
    }

    /**
     * Goes through the cache, so the first request for a file also runs its migration checks.
     */
    public static SharedPreferences getPreferences(Context c, String key) {
        return getCachedPreferences(c, key);
    }

    /**
     * The cached file is read first; for forced items a miss is retried on a SharedPreferences
     * obtained without the cache. Non-empty strings of synced items are decrypted with
     * SdkBootstrap.baseTag, while empty strings are kept as they are. A hit is passed to
     * item.setValue before returning; a miss leaves the item alone and returns null.
     */
    public static <T> T loadValue(Context c, ConfigItem<T> item) {
        T value = readPreference(getCachedPreferences(c, item.key), item.group, item.value);
        if (value == null && item.forced) {
            value = readPreference(openSharedPreferences(c, item.key), item.group, item.value);
        }
        if (value != null) {
            if (item.synced && value instanceof String) {
                String sv = (String) value;
                if (sv.length() > 0) {
                    value = (T) AesCipher.decrypt(sv, SdkBootstrap.baseTag);
                }
            }
            item.setValue(value);
            return value;
        }
        return null;
    }

    /**
     * Commits in whichever thread calls it, without checking for the main thread.
     */
    public static void saveAll(Context c, ConfigItem<?>... items) {
        if (items != null && items.length > 0) {
            commitAll(c, false, items);
        }
    }

    /**
     * A null value removes the entry; values of types other than the five handled are skipped
     * without writing. Non-empty strings of synced items are encrypted with the same tag loadValue
     * decrypts with, while empty strings are stored unencrypted.
     */
    private static <T> void writeValue(SharedPreferences.Editor editor, String key, T value, boolean synced) {
        if (editor != null) {
            if (value == null) {
                editor.remove(key);
            } else {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    if (synced) {
                        String sv = (String) value;
                        if (sv.length() > 0) {
                            value = (T) AesCipher.encrypt(sv, SdkBootstrap.baseTag);
                        }
                    }
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                }
            }
        }
    }

    // Moves values stored under older keys of the given store into their current items.
    private static void checkMigration(Context c, String key) {
        // Reading this value opens that item's own file through the cache, which can run
        // checkMigration for that other file first.
        String spKey = getValue(c, ConfigItem.stringForcedWithPrefix());
        String buildTag = StringDecoder.decode("");
        // Migration happens only when the stored value is empty or has the decoded prefix, and the
        // decoded build tag also starts with the decoded prefix.
        if ((TextUtils.isEmpty(spKey) || spKey.startsWith(StringDecoder.decode(""))) && buildTag.startsWith(StringDecoder.decode(""))) {
            // Each branch matches the file just opened; the source is the same item pointed at an
            // older file name, and sometimes an older entry name, and the method returns after one
            // branch.
            if (key.equals(ConfigItem.sharedKeyPrefix)) {
                migrateValue(c, ConfigItem.stringWithSharedPrefix(), ConfigItem.stringWithSharedPrefix().setKey(StringDecoder.decode("")));
                migrateValue(c, ConfigItem.longMinusOneWithSharedPrefix(), ConfigItem.longMinusOneWithSharedPrefix().setKey(StringDecoder.decode("")));
                migrateValue(c, ConfigItem.intMinusOneWithSharedPrefix(), ConfigItem.intMinusOneWithSharedPrefix().setKey(StringDecoder.decode("")));
                return;
            }
            if (key.equals(StringDecoder.decode(""))) {
                migrateValue(c, ConfigItem.stringPlain(), ConfigItem.stringPlain().setKey(StringDecoder.decode("")));
                migrateValue(c, ConfigItem.stringPlainAlt(), ConfigItem.stringPlainAlt().setKey(StringDecoder.decode("")));
                return;
            } else if (key.equals(StringDecoder.decode(""))) {
                migrateValue(c, ConfigItem.longForced(), ConfigItem.longForced().setKey(StringDecoder.decode("")).setGroup(StringDecoder.decode("")));
                migrateValue(c, ConfigItem.stringForcedDefault(), ConfigItem.stringForcedDefault().setKey(StringDecoder.decode("")).setGroup(StringDecoder.decode("")));
                migrateValue(c, ConfigItem.stringForcedSyncedAlt(), ConfigItem.stringForcedSyncedAlt().setKey(StringDecoder.decode("")).setGroup(StringDecoder.decode("")));
                return;
            } else if (key.equals(StringDecoder.decode(""))) {
                migrateValue(c, ConfigItem.secondaryStoreItem(), ConfigItem.secondaryStoreItem().setKey(StringDecoder.decode("")).setGroup(StringDecoder.decode("")));
                migrateValue(c, ConfigItem.stringSyncedFour(), ConfigItem.stringSyncedFour().setKey(StringDecoder.decode("")).setGroup(StringDecoder.decode("")));
                return;
            }
            // For this file only the entry name differs between source and target, so values move
            // within the same file.
            if (!key.equals(ConfigItem.keyPrefix)) {
                return;
            }
            migrateValue(c, ConfigItem.stringWithPrefix(), ConfigItem.stringWithPrefix().setGroup(StringDecoder.decode("")));
            migrateValue(c, ConfigItem.stringWithPrefixAlt(), ConfigItem.stringWithPrefixAlt().setGroup(StringDecoder.decode("")));
        }
    }

    /**
     * Returns a fresh MODE_PRIVATE instance that is not put in the cache; a null context gives
     * null.
     */
    private static SharedPreferences openSharedPreferences(Context c, String key) {
        SharedPreferences preferences = null;
        if (c != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                c.getSharedPreferences(key, Context.MODE_MULTI_PROCESS);
            }
            preferences = c.getSharedPreferences(key, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * An empty key gives null, as does a null context when the file is not yet cached.
     */
    private static SharedPreferences getCachedPreferences(Context c, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        SharedPreferences preferences = preferencesCache.get(key);
        if (preferences == null && c != null) {
            preferences = c.getSharedPreferences(key, Context.MODE_PRIVATE);
            // The entry is stored before checkMigration runs, so reads during migration that reach
            // this same file find it cached and do not start migration again.
            preferencesCache.put(key, preferences);
            checkMigration(c, key);
        }
        return preferences;
    }

    /**
     * Holds deferred write tasks in a queue guarded by lock; a message with what 1 on a
     * main-looper handler signals that the queue should be flushed, and flushLock keeps flushes
     * from overlapping.
     */
    public static class MainTaskRunner {
        private static final LinkedList<Runnable> taskQueue = new LinkedList<>();
        private static Handler handler = null;
        private static final Object lock = new Object();
        private static final Object flushLock = new Object();
        private static boolean useDelay = true;

        public static void flush() {
            flushQueue();
        }

        /**
         * The task is added under lock before the message is sent, so the flush that message
         * triggers sees it. With restrict and useDelay the message waits 100 ms, letting several
         * posts share one flush. If no handler is available the task is dropped.
         */
        public static void post(Runnable task, boolean restrict) {
            try {
                Handler handler = getHandler();
                if (handler != null) {
                    synchronized (lock) {
                        taskQueue.add(task);
                        if (restrict && useDelay) {
                            handler.sendEmptyMessageDelayed(1, 100);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            } catch (Throwable t) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            }
        }

        /**
         * The handler is created once on first use and bound to the main looper, so handleMessage
         * runs on the main thread.
         */
        private static Handler getHandler() {
            if (handler == null) {
                synchronized (lock) {
                    if (handler == null) {
                        handler = new MainHandler(Looper.getMainLooper());
                    }
                }
            }
            return handler;
        }

        /**
         * The queue is copied and cleared under lock and pending what-1 messages are removed, so
         * one flush drains every task posted so far and no leftover message starts an empty flush.
         * Tasks then run outside lock, which lets other threads keep posting meanwhile, while
         * flushLock keeps two flushes from running tasks at the same time.
         */
        private static void flushQueue() {
            try {
                System.currentTimeMillis();
                synchronized (flushLock) {
                    LinkedList<Runnable> queue;
                    synchronized (lock) {
                        queue = (LinkedList<Runnable>) MainTaskRunner.taskQueue.clone();
                        MainTaskRunner.taskQueue.clear();
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.removeMessages(1);
                        }
                    }
                    if (queue.size() > 0) {
                        for (Runnable task : queue) {
                            task.run();
                        }
                    }
                }
            } catch (Throwable t) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
            }
        }

        /**
         * Only messages with what 1 are handled: each submits MainTaskRunner.flush to TaskExecutor
         * under a decoded task name rather than flushing inside handleMessage.
         */
        public static class MainHandler extends Handler {
            public MainHandler(Looper lp) {
                super(lp);
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    TaskExecutor.submit(StringDecoder.decode(""), new TaskCallback() {
                        @Override
                        public void execute() {
                            MainTaskRunner.flush();
                        }
                    });
                }
            }
        }
    }
}

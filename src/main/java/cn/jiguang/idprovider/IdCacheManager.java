/*
 * Fetches three ids from a content provider and keeps each one in a static cache: oaidValue,
 * vaidValue and aaidValue. getInstance runs the setup once. It starts a HandlerThread whose
 * Handler serves requests, creates a ProviderIdReader and calls checkSupported to set the
 * supported flag. Each getter returns null when the ids are unsupported, returns the cached value
 * when one exists, and otherwise calls fetchIdSync. fetchIdSync holds the shared lock, posts a
 * what=11 message through requestId and waits up to 2000 ms. The worker thread queries the reader,
 * stores the answer in pendingValue and notifies the lock, and fetchIdSync then moves that value
 * into the matching cache field.
 */
package cn.jiguang.idprovider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import obfuscated.strings.decoder.StringDecoder;

import java.lang.reflect.Method;

/**
 * All state is static, so the cache, worker thread, lock and flag are shared by the single
 * instance and by the static helpers.
 */
public class IdCacheManager {
    private static Context appContext;
    private static HandlerThread workerThread;
    private static Handler handler;
    private static ProviderIdReader reader;
    private static IdCacheManager instance;
    private static boolean supported;
    /**
     * fetchIdSync waits on this monitor and the worker handler notifies it, so both sides must use
     * this same object.
     */
    private static Object lock = new Object();
    /**
     * This is a one-slot hand-off: the worker writes the query result here, and fetchIdSync reads
     * it and clears it back to null.
     */
    private static String pendingValue;
    private static String oaidValue;
    private static String vaidValue;
    private static String aaidValue;

    private IdCacheManager() {
    }

    /**
     * Only the first call uses the context; later calls return the existing instance. The worker
     * and reader are created before checkSupported runs, because every later fetch needs both the
     * handler and the reader.
     */
    public static IdCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new IdCacheManager();
            appContext = context;
            startWorker();
            reader = new ProviderIdReader(appContext);
            checkSupported();
        }
        return instance;
    }

    /* Obtains the application context by reflection and asks a content provider whether the ids are supported */
    public static void checkSupported() {
        Context context;
        try {
            Class clazz = Class.forName(StringDecoder.decode(""));
            Method method = clazz.getMethod(StringDecoder.decode(""));
            method.setAccessible(true);
            context = (Context) method.invoke(null);
        } catch (Exception e) {
            // If reflection fails, context stays null, supported becomes false and every getter
            // returns null.
            context = null;
            Logger2.warn(StringDecoder.decode(""),
                    StringDecoder.decode("") + e.toString());
        }
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String providerName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            // The provider must resolve before it is queried; if it does not, the flag is set to
            // false without touching the content resolver.
            if (pm != null && pm.resolveContentProvider(providerName, 0) != null) {
                Uri uri = Uri.parse(SdkUtils.decryptWithKey(StringDecoder.decode("")));
                try {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{StringDecoder.decode("")}, null);
                    // If the query returns a null cursor, supported keeps its earlier value, which
                    // is false on the first run because it is a static boolean.
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(StringDecoder.decode(""));
                        if (columnIndex >= 0) {
                            String columnValue = cursor.getString(columnIndex);
                            // The flag becomes true only when the column's text equals the
                            // expected string; any other text, or a null, gives false.
                            supported = StringDecoder.decode("").equals(columnValue);
                        } else {
                            supported = false;
                        }
                        cursor.close();
                    }
                } catch (Throwable throwable) {
                    Logger2.verbose(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    supported = false;
                }
            } else {
                supported = false;
            }
        } else {
            supported = false;
        }
        Logger2.verbose(StringDecoder.decode(""),
                StringDecoder.decode("") + supported);
    }

    /**
     * Types 0, 1 and 2 each put a different key into the bundle. Any other type sends an empty
     * bundle, so the worker's getString yields null and queryId returns "".
     */
    private void requestId(int type) {
        Message message = handler.obtainMessage();
        message.what = 11;
        String uriEnc = "";
        Bundle data = new Bundle();
        if (type == 0) {
            uriEnc = "";
            data.putString(StringDecoder.decode(""), SdkUtils.decryptWithKey(StringDecoder.decode(uriEnc)));
        } else if (type == 1) {
            uriEnc = "";
            data.putString(StringDecoder.decode(""), SdkUtils.decryptWithKey(StringDecoder.decode(uriEnc)));
        } else if (type == 2) {
            uriEnc = "";
            data.putString(StringDecoder.decode(""), SdkUtils.decryptWithKey(StringDecoder.decode(uriEnc)));
        }

        message.setData(data);
        handler.sendMessage(message);
    }

    public static String setPendingValue(String value) {
        pendingValue = value;
        return value;
    }

    public static ProviderIdReader getReader() {
        return reader;
    }

    public static Object getLock() {
        return lock;
    }

    private static void startWorker() {
        workerThread = new HandlerThread(StringDecoder.decode(""));
        workerThread.start();
        // Because the handler is bound to the worker's looper, the provider query runs off the
        // thread that is blocked in fetchIdSync.
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    try {
                        setPendingValue(getReader().queryId(msg.getData().getString(StringDecoder.decode(""))));
                    } catch (Throwable e) {
                        // A failure stores "" rather than null, and fetchIdSync then caches that
                        // empty string as the id.
                        setPendingValue("");
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    }
                    // The worker can only enter this block after fetchIdSync releases the lock
                    // inside wait, so the notify cannot come before the caller has started
                    // waiting.
                    synchronized (getLock()) {
                        getLock().notify();
                    }
                } else {
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }
        };
    }

    /**
     * Calls while unsupported return null. Once a value is cached, no further queries are made.
     * Otherwise the caller blocks for up to about two seconds.
     */
    public String getVaid(String appKey) {
        if (!isSupported())
            return null;
        if (vaidValue != null)
            return vaidValue;
        fetchIdSync(1);
        return vaidValue;
    }

    public void fetchIdSync(int scene) {
        String logTag, logMsg;
        // The lock is held across both the request and the wait, which keeps the worker's notify
        // from racing ahead of the caller.
        synchronized (lock) {
            requestId(scene);
            long startTs = SystemClock.uptimeMillis();
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {
                Logger2.warn(StringDecoder.decode(""),
                        StringDecoder.decode("") + e.getMessage());
            }
            // An elapsed time under 2000 ms means the caller was woken by the notify or an
            // interrupt. For example, a notify at 300 ms gives 300 < 2000, so the value is taken.
            // A full timeout only logs, which leaves the caches untouched so the next getter call
            // retries.
            if (SystemClock.uptimeMillis() - startTs < 2000) {
                if (scene == 0) {
                    // Scene 0 copies the value without a null check; a null result leaves
                    // oaidValue null, so getOaid will fetch again.
                    oaidValue = pendingValue;
                    pendingValue = null;
                    logTag = StringDecoder.decode("");
                    logMsg = StringDecoder.decode("") + oaidValue;
                } else if (scene == 1) {
                    if (pendingValue == null) {
                        logTag = StringDecoder.decode("");
                        logMsg = StringDecoder.decode("");
                    } else {
                        vaidValue = pendingValue;
                        pendingValue = null;
                        logTag = StringDecoder.decode("");
                        logMsg = StringDecoder.decode("") + vaidValue;
                    }
                } else if (scene == 2) {
                    if (pendingValue == null) {
                        logTag = StringDecoder.decode("");
                        logMsg = StringDecoder.decode("");
                    } else {
                        aaidValue = pendingValue;
                        pendingValue = null;
                        logTag = StringDecoder.decode("");
                        logMsg = StringDecoder.decode("") + aaidValue;
                    }
                } else {
                    // An unknown scene exits without consuming pendingValue or logging anything.
                    return;
                }
            } else {
                logTag = StringDecoder.decode("");
                logMsg = StringDecoder.decode("");
            }
            Logger2.verbose(logTag, logMsg);
        }
    }

    public String getAaid(String appKey) {
        if (!isSupported())
            return null;
        if (aaidValue != null)
            return aaidValue;
        fetchIdSync(2);
        return aaidValue;
    }

    /**
     * The flag is written only by checkSupported, so it reflects the provider check made during
     * getInstance.
     */
    public boolean isSupported() {
        return supported;
    }

    public String getOaid() {
        if (!isSupported()) return null;
        if (oaidValue != null) return oaidValue;
        fetchIdSync(0);
        return oaidValue;
    }
}

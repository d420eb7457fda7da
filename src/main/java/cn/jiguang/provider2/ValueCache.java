/*
 * Singleton that fetches three string values through ProviderReader on a dedicated HandlerThread
 * and caches them in static fields. A caller thread enters requestValue, which posts a message and
 * waits on the shared lock for up to two seconds. The worker runs the query, stores the result in
 * pendingValue and pendingType, and notifies the lock. The caller copies pendingValue into the
 * field for that type only if the answer came in time and matches the requested type. All three
 * getters return null unless refreshReady found that the reflected string method returns the
 * expected value.
 */
package cn.jiguang.provider2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import cn.jiguang.log.Logger2;

import encrypted.strings.decoder.StringDecoder;

import java.lang.reflect.Method;

public class ValueCache {
  private static ValueCache instance = null;
  private static String firstValue = null;
  private static String secondValue = null;
  private static String thirdValue = null;
  private static HandlerThread workerThread = null;
  private static Handler handler = null;
  private static String pendingValue = null;
  private static int pendingType = -1;
  private static Context context = null;
  private static boolean ready = false;
  private static ProviderReader reader;
  private static Object lock = new Object();

  private ValueCache() {
  }

  /**
   * The first call stores the context, starts the worker, creates the reader and evaluates
   * readiness. Later calls ignore ctx and return the same instance.
   */
  public static ValueCache getInstance(Context ctx) {
    if (instance == null) {
      instance = new ValueCache();
      context = ctx;
      startWorker();
      reader = new ProviderReader(context);
      refreshReady();
    }
    return instance;
  }

  /**
   * Invokes a static two-String method of a class, both found by decoded names, passing userId and
   * a decoded second argument rather than defaultValue. Any failure returns defaultValue.
   */
  public static String callStringMethod(String userId, String defaultValue) {
    try {
      String clsName = StringDecoder.decode("");
      String mtdName = StringDecoder.decode("");
      Class<?> fCls = Class.forName(clsName);
      Method fmtdGetString = fCls.getMethod(mtdName, String.class, String.class);
      return (String) fmtdGetString.invoke(fCls, userId, StringDecoder.decode(""));
    } catch (Throwable e) {
      return defaultValue;
    }
  }

  public static void refreshReady() {
    final String compareValue = StringDecoder.decode("");
    final String id = StringDecoder.decode("");
    // ready becomes true only when the reflected result equals compareValue. It is computed in
    // getInstance and changes only if this method is called again.
    ready = compareValue.equals(callStringMethod(id, StringDecoder.decode("")));
  }

  /**
   * Code 11 is the only message the worker acts on. The type travels in both arg1 and the bundle,
   * and the subpath is added only for types 1 and 2, so type 0 reads a null path.
   */
  private void sendRequest(int type, String subpath) {
    final Message request = handler.obtainMessage();
    request.what = 11;
    request.arg1 = type;
    Bundle msgData = new Bundle();
    msgData.putInt(StringDecoder.decode(""), type);
    if (type == 1 || type == 2) {
      msgData.putString(StringDecoder.decode(""), subpath);
    }
    request.setData(msgData);
    handler.sendMessage(request);
  }

  public static String storePending(String p) {
    pendingValue = p;
    return p;
  }

  public static ProviderReader getReader() {
    return reader;
  }

  public static Object getLock() {
    return lock;
  }

  private static void startWorker() {
    workerThread = new HandlerThread(StringDecoder.decode(""));
    workerThread.start();
    handler = new Handler(workerThread.getLooper()) {
      @Override
      public void handleMessage(final Message msg) {
        if (msg.what == 11) {
          // pendingType is recorded before the query so that requestValue can reject an answer for
          // a different type.
          pendingType = msg.arg1;
          try {
            storePending(getReader().queryValue(msg.getData().getInt(StringDecoder.decode("")),
                msg.getData().getString(StringDecoder.decode(""))));
          } catch (Throwable th) {
            // An empty string is stored instead of null, so requestValue caches it as the value
            // and the getters stop asking.
            storePending("");
            Logger2.warn(StringDecoder.decode(""),
                StringDecoder.decode("") + th.getMessage());
          }
          // wake the caller waiting in requestValue
          synchronized (getLock()) {
            // requestValue holds the lock from sending until it waits, so this block cannot run
            // before the caller is waiting, and the notify is not lost.
            getLock().notify();
          }
        } else {
          Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
        }
      }
    };
  }

  /**
   * Returns the cached type-1 value, querying only while nothing is cached; subPath matters only
   * then. A timeout or null answer returns null, and the next call tries again.
   */
  public String getSecondValue(String subPath) {
    if (!isReady()) {
      return null;
    }
    if (secondValue != null) {
      return secondValue;
    }
    requestValue(1, subPath);
    return secondValue;
  }

  /**
   * Must be called off the worker thread, because the worker must run the query while this thread
   * waits.
   */
  public void requestValue(int type, String subpath) {
    synchronized (lock) {
      sendRequest(type, subpath);
      final long sendReqTime = SystemClock.uptimeMillis();
      // wait up to two seconds for the worker thread to answer
      try {
        lock.wait(2000L);
      } catch (InterruptedException ex) {
        Logger2.warn(StringDecoder.decode(""),
            StringDecoder.decode("") + ex.getMessage());
      }
      final long recvRespTime = SystemClock.uptimeMillis();
      // Uptime is compared because the wait itself cannot tell a notify from a timeout. For
      // example, a reply after 150 ms for type 1 is accepted. A full 2000 ms wait is rejected, and
      // a late reply is left in pendingValue.
      if ((recvRespTime - sendReqTime) < 2000L && pendingType == type) {
        switch (type) {
          case 0:
            // Type 0 copies the result even when it is null; types 1 and 2 keep their field
            // unchanged on null.
            firstValue = pendingValue;
            pendingValue = null;
            break;
          case 1:
            if (pendingValue != null) {
              secondValue = pendingValue;
              pendingValue = null;
            } else {
              Logger2.verbose(StringDecoder.decode(""),
                  StringDecoder.decode(""));
            }
            break;
          case 2:
            if (pendingValue != null) {
              thirdValue = pendingValue;
              pendingValue = null;
            } else {
              Logger2.verbose(StringDecoder.decode(""),
                  StringDecoder.decode(""));
            }
            break;
          default:
            break;
        }
      } else {
        Logger2.verbose(StringDecoder.decode(""),
            StringDecoder.decode(""));
      }
    }
  }

  public String getThirdValue(String subPath) {
    if (!isReady()) {
      return null;
    }
    if (thirdValue != null) {
      return thirdValue;
    }
    requestValue(2, subPath);
    return thirdValue;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Type 0 takes no subpath, so null is passed.
   */
  public String getFirstValue() {
    if (!isReady()) {
      return null;
    }
    if (firstValue != null) {
      return firstValue;
    }
    requestValue(0, null);
    return firstValue;
  }
}

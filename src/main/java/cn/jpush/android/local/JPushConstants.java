/*
 * Process-wide static state of the push API: the application context, whether the TCP connection
 * is up, the foreground flag and the app's own JPushMessageReceiver subclass. The receiver class
 * is found once by scanning the manifest's receivers, and the result is cached even when it is
 * null. getPushMessageReceiver then builds one instance of that class by reflection for direct
 * calls in this process.
 */
package cn.jpush.android.local;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.service.JPushMessageReceiver;

/** The push API's constants and the state it shares: app context, connection, the app's message receiver. */
public class JPushConstants {

    public static final String SDK_TYPE = "push";
    public static final int SDK_VERSION_CODE = 408;
    public static String SDK_NAME = "";
    public static boolean SUPPORT_DY = false;
    public static boolean THIRD_ENABLE = true;
    /** -1 unknown, 0 in the background, 1 in the foreground. */
    public static int isForeGround = -1;
    /**
     * Set by getAppContext from the first non-null context; later contexts never replace it.
     */
    public static Context mApplicationContext;

    /**
     * volatile, so a write on one thread is seen by readers on others without locking.
     */
    private static volatile boolean tcpConnected;
    private static String receiverClass;
    private static boolean receiverLooked;
    private static JPushMessageReceiver receiver;

    public static Context getAppContext(Context context) {
        if (mApplicationContext == null && context != null) {
            mApplicationContext = context.getApplicationContext();
        }
        return mApplicationContext;
    }

    public static boolean isTcpConnected() {
        return tcpConnected;
    }

    public static void setTcpConnected(boolean connected) {
        tcpConnected = connected;
    }

    public static boolean canGetLbsInBackGround(Context context) {
        return context != null && context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /** The app's receiver (declared in the manifest) that extends {@link JPushMessageReceiver}, or null. */
    public static synchronized String getMessageReceiverClass(Context context) {
        if (receiverLooked || context == null) {
            return receiverClass;
        }
        // Set before the scan, so a failed or empty scan is not repeated and null is returned from
        // then on.
        receiverLooked = true;
        try {
            // GET_RECEIVERS fills info.receivers with manifest-declared receivers only; ones
            // registered at run time are not listed.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo r : info.receivers) {
                    try {
                        // A receiver class that fails to load is skipped, and the first subclass
                        // in manifest order wins.
                        if (JPushMessageReceiver.class.isAssignableFrom(Class.forName(r.name))) {
                            receiverClass = r.name;
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable t) {
            Logger.ww("JPushConstants", "receivers: " + t);
        }
        return receiverClass;
    }

    /** An instance of the app's message receiver, for calls made in this process. */
    public static synchronized JPushMessageReceiver getPushMessageReceiver(Context context) {
        // A failed construction leaves receiver null and is retried on the next call, though the
        // class lookup is not.
        if (receiver == null) {
            String name = getMessageReceiverClass(context);
            if (name != null) {
                try {
                    // Needs an accessible no-argument constructor; this object is separate from
                    // any the system creates for a broadcast.
                    receiver = (JPushMessageReceiver) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (Throwable t) {
                    Logger.ww("JPushConstants", "receiver " + name + ": " + t);
                }
            }
        }
        return receiver;
    }
}

/*
 * Turns Android's service-connection callback into a blocking hand-off: on connection it raises
 * the connected flag, then puts the binder into a one-slot queue that a waiting thread takes from.
 */
package cn.jiguang.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.jiguang.log.Logger2;

import obfuscation.strings.decoder.StringDecoder;

import java.util.concurrent.LinkedBlockingQueue;

/** Hands the bound service's binder to the thread waiting on {@link #binderQueue}. */
public class FlaggedBinderConnection implements ServiceConnection {
    /**
     * Capacity 1, so put blocks until the previous binder has been taken.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    /** Set once the service has connected. */
    public volatile boolean connected;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // The flag is written before the put, so a thread that takes the binder also sees
            // connected as true.
            connected = true;
            binderQueue.put(service);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

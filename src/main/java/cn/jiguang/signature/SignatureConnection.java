/*
 * Passes the IBinder of a connected service to whichever thread takes from binderQueue, a blocking
 * queue holding at most one binder. Disconnection does nothing, so a binder already queued is not
 * removed.
 */
package cn.jiguang.signature;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.jiguang.log.Logger2;

import obfuscation.strings.runtime.StringDecoder;

import java.util.concurrent.LinkedBlockingQueue;

public class SignatureConnection implements ServiceConnection {

    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            // put waits while a binder is still waiting in the queue.
            binderQueue.put(iBinder);
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

}

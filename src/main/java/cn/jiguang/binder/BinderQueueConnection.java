/*
 * Passes the IBinder of a bound service to a waiting thread through a blocking queue that holds at
 * most one binder. The binding thread fills it in onServiceConnected, and another thread can take
 * it from binderQueue.
 */
package cn.jiguang.binder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.jiguang.log.Logger2;

import encrypted.strings.decoder.StringDecoder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 服务连接对象
 */
public class BinderQueueConnection implements ServiceConnection {
    // 远端Service对象，用于与远端服务端IPC通信
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
    
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        /*** 拿到远端Service提供的IBinder对象**/
        try {
            // put blocks while the single slot is still full, so a second connection waits until
            // the first binder is taken; any failure is only logged.
            binderQueue.put(binder);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}

/*
 * Receives bind callbacks for RemoteServiceConnector: a connect publishes the DataStream proxy and
 * releases waiters, and a disconnect clears the stream.
 */
package app.remote.service.stream;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import anet.channel.util.ALog;

import codec.text.util.StringDecoder;
import app.net.quality.parcel.DataStream;

public final class ServiceConnectionImpl implements ServiceConnection {
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    null);
        }

        // Stream and latch are updated under the same class lock ensureConnected uses before it
        // waits.
        synchronized (RemoteServiceConnector.class) {
            RemoteServiceConnector.stream = DataStream.BinderStub.asInterface(binder);
            if (RemoteServiceConnector.connectedLatch != null)
                RemoteServiceConnector.connectedLatch.countDown();
        }
        // Clearing both flags lets a later lost connection trigger a fresh bind.
        RemoteServiceConnector.binding = false;
        RemoteServiceConnector.connecting = false;
    }
    public void onServiceDisconnected(ComponentName componentName) {
        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    null);
        }

        // With stream null, the next ensureConnected binds again; counting down wakes waiters, who
        // then see no stream.
        RemoteServiceConnector.stream = null;
        RemoteServiceConnector.connecting = false;
        if (RemoteServiceConnector.connectedLatch != null)
            RemoteServiceConnector.connectedLatch.countDown();
    }
}

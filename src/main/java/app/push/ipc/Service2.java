/*
 * Binder interface with two remote operations: sending a message, and registering a message
 * together with a Callback.
 */
package app.push.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface Service2 extends IInterface {
    void send(PushMessage message) throws RemoteException ;

    void register(PushMessage message,Callback callback) throws RemoteException;
}

/*
 * Binder interface through which a PushMessage is delivered back to a receiver.
 */
package app.push.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface Callback extends IInterface {
    void call(PushMessage message) throws RemoteException;
}

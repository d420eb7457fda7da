/*
 * Client-side proxy that marshals Service2 calls into Parcels and sends them through the wrapped
 * IBinder. send uses transaction code 1 as a blocking call and then checks the reply. register
 * uses code 2 one-way and expects no reply. When transact returns false and
 * ServiceStub.getDefaultImpl returns an implementation, each method passes the same arguments to
 * that implementation instead.
 */
package app.push.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import util.strings.codec.StringDecoder;

public final class ServiceProxy implements Service2 {
    public static Service2 defaultImpl;
    private IBinder remote;

    public ServiceProxy(IBinder iBinder) {
        remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void send(PushMessage message) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(StringDecoder.decode(""));
            if (message != null) {
                obtain.writeInt(1);
                message.writeToParcel(obtain, 0);
            } else {
                obtain.writeInt(0);
            }
            // Flag 0 makes this call synchronous. In the else branch, readException rethrows any
            // exception that the remote side wrote into the reply Parcel.
            if (!remote.transact(1, obtain, obtain2, 0) && ServiceStub.getDefaultImpl() != null) {
                ServiceStub.getDefaultImpl().send(message);
            } else {
                obtain2.readException();
            }
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    @Override
    public final void register(PushMessage message, Callback callback) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(StringDecoder.decode(""));
            if (message != null) {
                obtain.writeInt(1);
                message.writeToParcel(obtain, 0);
            } else {
                obtain.writeInt(0);
            }
            // The callback is written as its Binder so the receiver can call back into it. Null is
            // written when there is no callback.
            obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
            // One-way call; falls back to the default implementation if the transaction fails
            if (!remote.transact(2, obtain, null, 1) && ServiceStub.getDefaultImpl() != null) {
                ServiceStub.getDefaultImpl().register(message, callback);
            }
        } finally {
            obtain.recycle();
        }
    }
}

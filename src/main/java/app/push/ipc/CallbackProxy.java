/*
 * Client-side proxy that forwards Callback.call across the wrapped IBinder. Each call writes the
 * interface token and the message into a pooled Parcel and sends transaction code 1 with the
 * one-way flag. The caller therefore never waits for or reads a reply, and the Parcel is recycled
 * even if marshalling throws.
 */
package app.push.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import util.strings.codec.StringDecoder;

public final class CallbackProxy implements Callback {
    private IBinder remote;
    public static Callback defaultImpl;

    public CallbackProxy(IBinder iBinder) {
        remote = iBinder;
    }

    @Override
    public final  IBinder asBinder() {
        return remote;
    }

    @Override
    public final void call(PushMessage message) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(StringDecoder.decode(""));
            // A leading 1 or 0 tells the receiver whether message fields follow, which lets a null
            // message cross the Binder.
            if (message != null) {
                obtain.writeInt(1);
                message.writeToParcel(obtain, 0);
            } else {
                obtain.writeInt(0);
            }
            // One-way call; falls back to the default implementation if the transaction fails
            if (!remote.transact(1, obtain, null, 1) && CallbackStub.getDefaultImpl() != null) {
                CallbackStub.getDefaultImpl().call(message);
            }
        } finally {
            obtain.recycle();
        }
    }
}

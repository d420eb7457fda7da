/*
 * Receives binder transactions for Callback: transaction code 1 is unpacked into an optional
 * PushMessage and passed to the subclass's call. asInterface works the other way, turning an
 * IBinder into a Callback: the local object itself, or a CallbackProxy around a remote binder.
 * DESCRIPTOR is the token both sides must share.
 */
package app.push.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import util.strings.codec.StringDecoder;

/**
 * Binder side of {@link Callback}: the push service calls back through it.
 */
public abstract class CallbackStub extends Binder implements Callback {
    private static final String DESCRIPTOR = StringDecoder.decode("");

    public static final int TRANSACTION_call = 1;

    public CallbackStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static Callback getDefaultImpl() {
        return CallbackProxy.defaultImpl;
    }

    /**
     * A binder in this process answers queryLocalInterface with the Callback object, so calls skip
     * marshalling. Any other binder is wrapped in a proxy.
     */
    public static Callback asInterface(IBinder iBinder) {
        if (iBinder == null)
            return null;
        IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
        if (queryLocalInterface != null && (queryLocalInterface instanceof Callback))
            return (Callback) queryLocalInterface;
        return new CallbackProxy(iBinder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // INTERFACE_TRANSACTION is the framework's descriptor query and is answered with
        // DESCRIPTOR.
        if (i == INTERFACE_TRANSACTION) {
            parcel2.writeString(DESCRIPTOR);
            return true;
        }
        if (i != TRANSACTION_call) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        // call is one-way, so no reply is written
        parcel.enforceInterface(DESCRIPTOR);
        // enforceInterface rejects a parcel written for another descriptor. The int that follows
        // is a presence flag: 0 means the message was sent as null, and any other value means a
        // PushMessage parcel follows.
        call(parcel.readInt() != 0 ? PushMessage.CREATOR.createFromParcel(parcel) : null);
        return true;
    }
}

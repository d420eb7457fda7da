/*
 * A Binder interface whose single call, get(mode), returns an IRemoteQualityService handle.
 * BinderStub is the service side: it unpacks transactions and calls the implementation's get,
 * while asInterface gives callers either that local object or a Proxy that packs the mode into a
 * Parcel and sends it across. Both sides must agree on DESCRIPTOR and the transaction code.
 */
package app.net.quality.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Entry of the reader service: hands out the request handler of a mode.
 */
public interface DataStream extends IInterface {

    IRemoteQualityService get(int mode) throws RemoteException;

    abstract class BinderStub extends Binder implements DataStream {
        /**
         * enforceInterface rejects calls whose token differs from this, and queryLocalInterface
         * looks the object up by it.
         */
        private static final String DESCRIPTOR = "app.net.quality.parcel.DataStream";
        /**
         * The first user transaction code; the proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION;

        public BinderStub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; calls in the same process go straight to the object, and calls
         * across processes go through a new Proxy around the binder.
         */
        public static DataStream asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof DataStream ? (DataStream) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor, which the framework uses to identify
            // the interface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_get) {
                data.enforceInterface(DESCRIPTOR);
                IRemoteQualityService s = get(data.readInt());
                reply.writeNoException();
                // A null service is written as a null binder, which
                // IRemoteQualityService.Stub.asInterface on the other side turns back into null.
                reply.writeStrongBinder(s != null ? s.asBinder() : null);
                return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements DataStream {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IRemoteQualityService get(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token, then the mode, in the order onTransact reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(mode);
                    remote.transact(TRANSACTION_get, data, reply, 0);
                    // Rethrows an exception that the service side wrote to the reply before the
                    // binder is read.
                    reply.readException();
                    return IRemoteQualityService.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Both Parcels return to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

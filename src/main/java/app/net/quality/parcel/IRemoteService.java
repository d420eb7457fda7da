/*
 * The Binder contract for one cross-process request: the peer reads a state byte, registers a
 * ResponseStream, and receives frames, a status with headers, and a NetworkResponse.
 * RemoteServiceStub decodes incoming transactions and calls the implementation. Its Proxy packs
 * each call into a Parcel, with the interface token first and a 1/0 presence flag before each
 * Parcelable argument. Both sides depend on the same codes and field order, so a change to one
 * must be made to both.
 */
package app.net.quality.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of a request across processes: headers, data stream, frames and the end.
 */
public interface IRemoteService extends IInterface {

    byte getState() throws RemoteException;

    void registerListener(ResponseStream stream) throws RemoteException;

    void start(FrameData frame) throws RemoteException;

    boolean submit(int status, ResponseHeaders headers) throws RemoteException;

    void setConfig(NetworkResponse response) throws RemoteException;

    abstract class RemoteServiceStub extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "app.net.quality.parcel.IRemoteService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION in declaration order, and the
         * range check in onTransact relies on setConfig being the last.
         */
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_submit = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION + 4;

        public RemoteServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; the local object is returned as itself, and a remote binder is
         * wrapped in a new Proxy.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IRemoteService ? (IRemoteService) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the five known ones go to Binder's default handling before any token
            // check.
            if (code < TRANSACTION_getState || code > TRANSACTION_setConfig) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token is checked once for all five calls, so every proxy method must start its
            // Parcel with it.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getState:
                    byte state = getState();
                    reply.writeNoException();
                    reply.writeByte(state);
                    return true;
                case TRANSACTION_registerListener:
                    // The stream's binder is turned back into a local or proxied ResponseStream,
                    // and null stays null.
                    registerListener(ResponseStream.ResponseStreamStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    // A 0 flag means the caller passed null; otherwise the frame fields follow and
                    // are read by FrameData.fromParcel.
                    start(data.readInt() != 0 ? FrameData.fromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_submit:
                    // The status is read before the headers flag, matching the order the proxy
                    // writes them.
                    int status = data.readInt();
                    boolean r = submit(status, data.readInt() != 0 ? ResponseHeaders.fromParcel(data) : null);
                    reply.writeNoException();
                    // The boolean is sent as an int, 1 for true.
                    reply.writeInt(r ? 1 : 0);
                    return true;
                default:
                    // Only TRANSACTION_setConfig reaches this branch, because the range check
                    // above keeps every other code out.
                    setConfig(data.readInt() != 0 ? NetworkResponse.fromParcel(data) : null);
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements IRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends data and returns the reply for the caller to read and recycle; on failure the
             * reply is recycled here and the error is rethrown. data is recycled in every case, so
             * callers must not touch it afterwards.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side wrote to the reply in place of a
                    // result.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Static and without parameters, so it doesn't clash with the interface method
             * start(FrameData); it returns a fresh Parcel with the token already written.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes 1 and then the object, or 0 for null; onTransact reads this flag before it
             * calls fromParcel.
             */
            private static void writeParcelable(Parcel data, android.os.Parcelable p) {
                if (p != null) {
                    data.writeInt(1);
                    p.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public byte getState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getState, start());
                // The value is read before the reply is recycled, since a recycled Parcel goes
                // back to the pool.
                byte b = reply.readByte();
                reply.recycle();
                return b;
            }

            @Override
            public void registerListener(ResponseStream stream) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(stream != null ? stream.asBinder() : null);
                // The reply carries no value, only the exception status already checked in call,
                // so it is recycled at once.
                call(TRANSACTION_registerListener, data).recycle();
            }

            @Override
            public void start(FrameData frame) throws RemoteException {
                Parcel data = start();
                writeParcelable(data, frame);
                call(TRANSACTION_start, data).recycle();
            }

            @Override
            public boolean submit(int status, ResponseHeaders headers) throws RemoteException {
                Parcel data = start();
                // The status goes before the headers, in the order onTransact reads them.
                data.writeInt(status);
                writeParcelable(data, headers);
                Parcel reply = call(TRANSACTION_submit, data);
                boolean r = reply.readInt() != 0;
                reply.recycle();
                return r;
            }

            @Override
            public void setConfig(NetworkResponse response) throws RemoteException {
                Parcel data = start();
                writeParcelable(data, response);
                call(TRANSACTION_setConfig, data).recycle();
            }
        }
    }
}

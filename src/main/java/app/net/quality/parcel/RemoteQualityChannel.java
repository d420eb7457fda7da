/*
 * Binder interface for the future of an asynchronous request, shaped like
 * java.util.concurrent.Future, with a stub for the serving side and a proxy for clients. cancel,
 * isCancelled and isDone each return a boolean carried as an int. awaitResult blocks up to a
 * timeout and returns the whole NetworkResponse2 or null. Clients get a direct object or a Proxy
 * from asInterface, as with the other binder interfaces in this package.
 */
package app.net.quality.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The future of an asynchronous request, across processes.
 */
public interface RemoteQualityChannel extends IInterface {

    boolean cancel(boolean mayInterruptIfRunning) throws RemoteException;

    boolean isCancelled() throws RemoteException;

    boolean isDone() throws RemoteException;

    NetworkResponse2 awaitResult(long millis) throws RemoteException;

    abstract class FutureResultStub extends Binder implements RemoteQualityChannel {
        private static final String DESCRIPTOR = "app.net.quality.parcel.RemoteQualityChannel";
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isCancelled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isDone = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * awaitResult is the last code; the range check in onTransact and its separate branch both
         * depend on that.
         */
        static final int TRANSACTION_awaitResult = IBinder.FIRST_CALL_TRANSACTION + 3;

        public FutureResultStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RemoteQualityChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof RemoteQualityChannel ? (RemoteQualityChannel) iin : new Proxy(obj);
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
            if (code < TRANSACTION_cancel || code > TRANSACTION_awaitResult) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_awaitResult) {
                // Blocks the binder thread serving this call for as long as awaitResult waits; the
                // timeout is read as a long.
                NetworkResponse2 r = awaitResult(data.readLong());
                reply.writeNoException();
                // A leading 1 or 0 marks whether a response follows, so a null result crosses as a
                // single int, and the proxy checks that flag before calling fromParcel.
                if (r != null) {
                    reply.writeInt(1);
                    r.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // The other three codes share one reply shape. cancel reads its flag as an int, while
            // isCancelled and isDone leave the proxy's argument unread.
            boolean b = code == TRANSACTION_cancel ? cancel(data.readInt() != 0)
                    : code == TRANSACTION_isCancelled ? isCancelled() : isDone();
            reply.writeNoException();
            reply.writeInt(b ? 1 : 0);
            return true;
        }

        private static class Proxy implements RemoteQualityChannel {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every call sends one argument: a long for awaitResult and an int otherwise, matching
             * what onTransact reads. For example, cancel(true) sends the int 1. The caller
             * recycles the returned reply.
             */
            private Parcel call(int code, long arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_awaitResult) {
                        data.writeLong(arg);
                    } else {
                        // The cast loses nothing for cancel's 0 or 1 or for the ignored 0.
                        data.writeInt((int) arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private boolean callBool(int code, long arg) throws RemoteException {
                Parcel r = call(code, arg);
                try {
                    return r.readInt() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) throws RemoteException {
                return callBool(TRANSACTION_cancel, mayInterruptIfRunning ? 1 : 0);
            }

            @Override
            public boolean isCancelled() throws RemoteException {
                return callBool(TRANSACTION_isCancelled, 0);
            }

            @Override
            public boolean isDone() throws RemoteException {
                return callBool(TRANSACTION_isDone, 0);
            }

            @Override
            public NetworkResponse2 awaitResult(long millis) throws RemoteException {
                Parcel r = call(TRANSACTION_awaitResult, millis);
                try {
                    return r.readInt() != 0 ? NetworkResponse2.fromParcel(r) : null;
                } finally {
                    r.recycle();
                }
            }
        }
    }
}

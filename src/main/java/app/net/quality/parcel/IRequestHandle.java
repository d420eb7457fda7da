/*
 * Binder interface for a request in progress, with a stub that answers transactions in the serving
 * process and a proxy that marshals the same calls from a client. asInterface hands back the local
 * object when the binder lives in this process and otherwise wraps it in Proxy, so callers use
 * IRequestHandle either way. Each method maps to one transaction code counted up from
 * FIRST_CALL_TRANSACTION. The proxy writes the interface token and the stub checks it, and both
 * sides must write and read reply fields in the same order. getListener returns a further binder
 * for the body stream.
 */
package app.net.quality.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.stats.RequestStats;

import java.util.List;
import java.util.Map;

/**
 * A call in progress: status, headers, body stream and statistics; can be cancelled.
 */
public interface IRequestHandle extends IInterface {

    void cancel() throws RemoteException;

    int getCode() throws RemoteException;

    String getName() throws RemoteException;

    Map<String, List<String>> getHeaders() throws RemoteException;

    ResponseStream getListener() throws RemoteException;

    RequestStats getSource() throws RemoteException;

    abstract class RequestHandleStub extends Binder implements IRequestHandle {
        /**
         * Interface token written by the proxy and enforced by the stub; both sides must use the
         * identical string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "app.net.quality.parcel.IRequestHandle";
        /**
         * Codes run contiguously from here to TRANSACTION_getSource, and onTransact uses that
         * range to decide what it handles, so a new method needs a code appended after getSource
         * and the range check moved with it.
         */
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getCode = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getHeaders = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getListener = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getSource = IBinder.FIRST_CALL_TRANSACTION + 5;

        public RequestHandleStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRequestHandle asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process answers with the stub itself; a remote one yields null
            // here and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IRequestHandle ? (IRequestHandle) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and carries no token, so it is
            // answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range fall through to Binder's default handling.
            if (code < TRANSACTION_cancel || code > TRANSACTION_getSource) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR, before any
            // method runs.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_cancel:
                    cancel();
                    // writeNoException comes before every payload because the proxy's
                    // readException consumes that header first.
                    reply.writeNoException();
                    break;
                case TRANSACTION_getCode:
                    int c = getCode();
                    reply.writeNoException();
                    reply.writeInt(c);
                    break;
                case TRANSACTION_getName:
                    String n = getName();
                    reply.writeNoException();
                    reply.writeString(n);
                    break;
                case TRANSACTION_getHeaders:
                    Map<String, List<String>> h = getHeaders();
                    reply.writeNoException();
                    reply.writeMap(h);
                    break;
                case TRANSACTION_getListener:
                    ResponseStream s = getListener();
                    reply.writeNoException();
                    // The stream travels as a binder, so the client reads the body by calling back
                    // into this process; a null stream is sent as a null binder.
                    reply.writeStrongBinder(s != null ? s.asBinder() : null);
                    break;
                default:
                    RequestStats st = getSource();
                    reply.writeNoException();
                    reply.writeSerializable(st);
            }
            return true;
        }

        private static class Proxy implements IRequestHandle {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Shared round trip: the caller owns the returned reply and must recycle it after
             * reading; on failure the reply is recycled here, and the request parcel is recycled
             * on every path.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the serving side wrote into the reply, so errors
                    // from the remote method surface in the client.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                call(TRANSACTION_cancel).recycle();
            }

            @Override
            public int getCode() throws RemoteException {
                Parcel r = call(TRANSACTION_getCode);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public String getName() throws RemoteException {
                Parcel r = call(TRANSACTION_getName);
                try {
                    return r.readString();
                } finally {
                    r.recycle();
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public Map<String, List<String>> getHeaders() throws RemoteException {
                Parcel r = call(TRANSACTION_getHeaders);
                try {
                    // The unchecked return relies on the stub having written a Map<String,
                    // List<String>> with writeMap; this class's loader resolves any custom value
                    // classes.
                    return r.readHashMap(getClass().getClassLoader());
                } finally {
                    r.recycle();
                }
            }

            @Override
            public ResponseStream getListener() throws RemoteException {
                Parcel r = call(TRANSACTION_getListener);
                try {
                    // ResponseStream's own asInterface turns the binder into a direct object
                    // in-process, a proxy otherwise, or null when the stub sent none.
                    return ResponseStream.ResponseStreamStub.asInterface(r.readStrongBinder());
                } finally {
                    r.recycle();
                }
            }

            @Override
            public RequestStats getSource() throws RemoteException {
                Parcel r = call(TRANSACTION_getSource);
                try {
                    return (RequestStats) r.readSerializable();
                } finally {
                    r.recycle();
                }
            }
        }
    }
}

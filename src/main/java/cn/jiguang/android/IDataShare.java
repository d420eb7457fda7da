/*
 * A binder interface with two calls that each carry a target, an action and an optional Bundle:
 * execute returns a Bundle, onAction returns nothing. Stub is the receiving side. It checks the
 * interface token, reads the arguments in a fixed order and calls the subclass's implementation.
 * Proxy is the sending side and writes the arguments in that same order. Any change to the write
 * order in Proxy.call must also be made to the read order in onTransact, or the two sides will
 * read each other's fields wrongly.
 */
package cn.jiguang.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The data-share service's binder interface: calls into the process that runs the core.
 */
public interface IDataShare extends IInterface {

    Bundle execute(String target, String action, Bundle extras) throws RemoteException;

    void onAction(String target, String action, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IDataShare {
        static final String DESCRIPTOR = "cn.jiguang.android.IDataShare";
        /**
         * The transaction codes are the only thing that tells the two calls apart on the wire, so
         * both processes must agree on these values.
         */
        static final int EXECUTE = IBinder.FIRST_CALL_TRANSACTION;
        static final int ON_ACTION = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataShare asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process, queryLocalInterface returns the Stub itself, so calls go
            // straight to it without parcelling; only a binder from another process gets a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDataShare) {
                return (IDataShare) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code, such as the framework's own interface queries, goes to Binder's
            // default handling.
            if (code != EXECUTE && code != ON_ACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller did not write this descriptor first, which
            // rejects parcels meant for another interface.
            data.enforceInterface(DESCRIPTOR);
            String target = data.readString();
            String action = data.readString();
            // An int 1 before the Bundle means one follows and 0 means null; Proxy.call writes the
            // same flag.
            Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            // onAction's reply carries only the no-exception marker and no payload.
            if (code == ON_ACTION) {
                onAction(target, action, extras);
                reply.writeNoException();
                return true;
            }
            Bundle result = execute(target, action, extras);
            reply.writeNoException();
            // The same 1/0 flag marks whether a result Bundle follows, which is why Proxy.execute
            // reads an int before the Bundle.
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements IDataShare {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The caller owns the reply parcel and recycles it after reading; the request parcel
             * is obtained and recycled here.
             */
            private Parcel call(int code, String target, String action, Bundle extras, Parcel reply) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(target);
                    data.writeString(action);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so even onAction blocks until the other
                    // side has run it and replied.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the remote onTransact wrote into the reply
                    // instead of a result.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public Bundle execute(String target, String action, Bundle extras) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(EXECUTE, target, action, extras, reply);
                    // The reply is read only after call has consumed the exception header; the
                    // finally block recycles it whether the read succeeds or throws.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void onAction(String target, String action, Bundle extras) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(ON_ACTION, target, action, extras, reply);
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

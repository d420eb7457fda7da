/*
 * Binder IPC contract with three calls, each taking a NetworkRequest2. fetchResponse returns a
 * parcelled NetworkResponse2. subscribeQuality also sends an IRemoteService callback binder and
 * returns a RemoteQualityChannel binder, and openChannel returns an IRequestHandle binder. Stub is
 * the service side: onTransact unpacks each transaction code and calls the matching abstract
 * method. Proxy2 is the client side; it writes the same layout into a Parcel and sends it with
 * transact. The layout is the interface token, a 1/0 presence int, the request if present and then
 * any binder; a reply is an exception header followed by the result.
 */
package app.net.quality.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import common.text.codec.StringDecoder;

public interface IRemoteQualityService extends IInterface {

    NetworkResponse2 fetchResponse (NetworkRequest2 request) throws RemoteException;

    RemoteQualityChannel subscribeQuality (NetworkRequest2 request, IRemoteService callback)
            throws RemoteException;

    IRequestHandle openChannel (NetworkRequest2 request) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteQualityService {

        private static final String DESCRIPTOR;

        /**
         * Stub.onTransact and Proxy2 must use the same numbers; a peer built with other values
         * would call the wrong method.
         */
        public static final int TRANSACTION_subscribeQuality = 2;
        public static final int TRANSACTION_fetchResponse = 1;
        public static final int TRANSACTION_openChannel = 3;

        /**
         * attachInterface registers this object so that queryLocalInterface in asInterface can
         * find it within the same process. That lookup uses DESCRIPTOR, so it only works if this
         * decoded string equals DESCRIPTOR.
         */
        public Stub () {
            this.attachInterface(this, StringDecoder.decode(""));
        }

        static {
            DESCRIPTOR = StringDecoder.decode("");
        }

        /**
         * A null binder gives null. A local object that implements the interface is returned
         * directly, with no parcel copying. Any other binder is wrapped in a new Proxy2.
         */
        public static IRemoteQualityService asInterface (IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(Stub.DESCRIPTOR);
                return iin != null && iin instanceof IRemoteQualityService ? (IRemoteQualityService)
                        iin : new Proxy2(obj);
            }
        }

        @Override
        public IBinder asBinder () {
            return this;
        }

        @Override
        public boolean onTransact (int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            NetworkRequest2 _arg0;
            NetworkResponse2 _result;
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; the reply tells the
                // caller which interface this binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_fetchResponse: {
                    // enforceInterface reads the token that Proxy2 wrote with writeInterfaceToken
                    // and throws SecurityException if it does not match.
                    data.enforceInterface(Stub.DESCRIPTOR);
                    _arg0 = null;

                    // A leading 0 means the client sent a null request, so the implementation
                    // receives null.
                    if (data.readInt() != 0) {
                        _arg0 = NetworkRequest2.CREATOR.createFromParcel(data);
                    }

                    _result = this.fetchResponse(_arg0);
                    // writeNoException has to come before the payload, because Proxy2 calls
                    // readException before it reads the result.
                    reply.writeNoException();

                    // The 1/0 marker tells Proxy2 whether a NetworkResponse2 follows. Flag 1 is
                    // PARCELABLE_WRITE_RETURN_VALUE.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_subscribeQuality: {
                    data.enforceInterface(Stub.DESCRIPTOR);
                    _arg0 = null;

                    if (data.readInt() != 0) {
                        _arg0 = NetworkRequest2.CREATOR.createFromParcel(data);
                    }

                    // The callback arrives as a strong binder and is wrapped by
                    // IRemoteService.RemoteServiceStub.asInterface before the call.
                    RemoteQualityChannel _result2 = this.subscribeQuality(_arg0, IRemoteService.RemoteServiceStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The result is sent as a binder, not copied. A null result becomes a null
                    // binder, which the proxy then hands to asInterface.
                    reply.writeStrongBinder(_result2 != null ? _result2.asBinder() : null);
                    return true;
                }
                case TRANSACTION_openChannel: {
                    data.enforceInterface(Stub.DESCRIPTOR);
                    _arg0 = null;

                    if (data.readInt() != 0) {
                        _arg0 = NetworkRequest2.CREATOR.createFromParcel(data);
                    }

                    IRequestHandle _result3 = this.openChannel(_arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result3 != null ? _result3.asBinder() : null);
                    return true;
                }
            }

            // Codes not handled above go to Binder.onTransact, which deals with the framework's
            // own codes.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy2 implements IRemoteQualityService {

            /**
             * All calls go through this binder; asBinder returns it so the proxy can be passed on
             * in later transactions.
             */
            private IBinder remote;

            public Proxy2 (IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder () {
                return this.remote;
            }

            @Override
            public NetworkResponse2 fetchResponse (NetworkRequest2 request) throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                NetworkResponse2 result;
                try {
                    _data.writeInterfaceToken(StringDecoder.decode(""));

                    if (request != null) {
                        _data.writeInt(1);
                        // Flag 0 because the request is an argument, not a return value.
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flag 0 makes this a blocking two-way call: the calling thread waits for the
                    // reply.
                    this.remote.transact(TRANSACTION_fetchResponse, _data, _reply, 0);
                    // readException rethrows here any exception the service reported, before any
                    // result is read.
                    _reply.readException();

                    if (_reply.readInt() != 0) {
                        result = NetworkResponse2.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public RemoteQualityChannel subscribeQuality (NetworkRequest2 request,
                                                          IRemoteService callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                RemoteQualityChannel result;
                try {
                    _data.writeInterfaceToken(StringDecoder.decode(""));

                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A null callback is sent as a null binder, which the Stub hands to
                    // RemoteServiceStub.asInterface.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_subscribeQuality, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds only a binder, which is wrapped by
                    // RemoteQualityChannel.FutureResultStub.asInterface.
                    result = RemoteQualityChannel.FutureResultStub.asInterface(_reply
                            .readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public IRequestHandle openChannel (NetworkRequest2 request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                IRequestHandle result;
                try {
                    _data.writeInterfaceToken(StringDecoder.decode(""));

                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.remote.transact(TRANSACTION_openChannel, _data, _reply, 0);
                    _reply.readException();
                    // As with subscribeQuality, the reply is a binder, here wrapped by
                    // IRequestHandle.RequestHandleStub.asInterface.
                    result = IRequestHandle.RequestHandleStub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }

    }

}

/*
 * Binder interface with two calls: read sends a byte buffer to the other side and gets back an int
 * plus the buffer's new contents, and isReady returns a boolean. RemoteReaderStub unpacks incoming
 * transactions and calls the local implementation, RemoteReaderProxy packs calls into parcels for
 * a remote binder, and asInterface picks between them. Proxy and stub must agree on the
 * transaction codes, the interface token and the order of values written.
 */
package app.net.quality.parcel;

import codec.text.util.StringDecoder;

public interface RemoteReader extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class RemoteReaderStub extends android.os.Binder implements RemoteReader {
        /**
         * Interface token checked by enforceInterface; the proxy writes its own token from the
         * same decoder call, and the two must match or the stub rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = StringDecoder.decode("");
        public static final int TRANSACTION_read = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_isReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public RemoteReaderStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within one process queryLocalInterface returns the stub itself, so calls skip parceling;
         * otherwise a proxy wraps the remote binder.
         */
        public static RemoteReader asInterface(android.os.IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            android.os.IInterface localBinder = binder.queryLocalInterface(DESCRIPTOR);
            if (((localBinder != null) && (localBinder instanceof RemoteReader))) {
                return ((RemoteReader)localBinder);
            }
            return new RemoteReaderProxy(binder);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            boolean varSwitch = false;
            switch(code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    varSwitch = true;
                    return varSwitch;
                case TRANSACTION_read:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _child = data.createByteArray();
                    int _result1 = read(_child);
                    // The reply carries the result int first, then the possibly modified buffer;
                    // the proxy reads them back in that order.
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    reply.writeByteArray(_child);
                    varSwitch = true;
                    return varSwitch;
                case TRANSACTION_isReady:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = isReady();
                    reply.writeNoException();
                    // The boolean travels as 1 or 0; the proxy treats any nonzero value as true.
                    reply.writeInt(((_result2) ? (1) : (0)));
                    varSwitch = true;
                    return varSwitch;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class RemoteReaderProxy implements RemoteReader {
            private android.os.IBinder remote;

            public RemoteReaderProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            public boolean isReady() throws android.os.RemoteException {
                android.os.Parcel parcOut = android.os.Parcel.obtain();
                android.os.Parcel parcIn = android.os.Parcel.obtain();

                try {
                    parcOut.writeInterfaceToken(StringDecoder.decode(""));
                    remote.transact(TRANSACTION_isReady, parcOut, parcIn, 0);
                    parcIn.readException();
                    boolean result = (0 != parcIn.readInt());
                    return result;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    parcIn.recycle();
                    parcOut.recycle();
                }
            }

            public int read(byte[] pBuffer) throws android.os.RemoteException {
                android.os.Parcel parcOut = android.os.Parcel.obtain();
                android.os.Parcel parcIn = android.os.Parcel.obtain();

                try {
                    parcOut.writeInterfaceToken(StringDecoder.decode(""));
                    parcOut.writeByteArray(pBuffer);
                    remote.transact(TRANSACTION_read, parcOut, parcIn, 0);
                    parcIn.readException();
                    int _result = parcIn.readInt();
                    // Copies the returned array into the caller's buffer, which must have the same
                    // length as the array sent back, so the caller sees what the remote read
                    // wrote.
                    parcIn.readByteArray(pBuffer);
                    return _result;
                } finally {
                    parcIn.recycle();
                    parcOut.recycle();
                }
            }
        }
    }

    boolean isReady() throws android.os.RemoteException;

    int read(byte[] pBuffer) throws android.os.RemoteException;
}

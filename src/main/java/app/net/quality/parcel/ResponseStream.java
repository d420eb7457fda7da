/*
 * Binder interface for reading a response body from another process, shaped like an InputStream,
 * with a serving stub and a client proxy. Each read is one transaction: the proxy sends only the
 * wanted length, the stub reads into a fresh buffer of that size and replies with the count
 * followed by the bytes, and the proxy copies them into the caller's array at the offset.
 * available, readByte, skip and length return one int or long. close returns only the exception
 * header. Every proxy call writes one int argument even when the stub ignores it.
 */
package app.net.quality.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The body of an answer, read as it arrives.
 */
public interface ResponseStream extends IInterface {

    int available() throws RemoteException;

    void close() throws RemoteException;

    int read(byte[] buffer, int offset, int length) throws RemoteException;

    int read(byte[] buffer) throws RemoteException;

    int readByte() throws RemoteException;

    long skip(int count) throws RemoteException;

    int length() throws RemoteException;

    abstract class ResponseStreamStub extends Binder implements ResponseStream {
        private static final String DESCRIPTOR = "app.net.quality.parcel.ResponseStream";
        static final int TRANSACTION_available = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_read = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_readByte = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_skip = IBinder.FIRST_CALL_TRANSACTION + 4;
        /**
         * length is the last code, so the range check in onTransact and its default branch rely on
         * it staying last.
         */
        static final int TRANSACTION_length = IBinder.FIRST_CALL_TRANSACTION + 5;

        public ResponseStreamStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ResponseStream asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ResponseStream ? (ResponseStream) iin : new Proxy(obj);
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
            if (code < TRANSACTION_available || code > TRANSACTION_length) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_available:
                    int a = available();
                    reply.writeNoException();
                    reply.writeInt(a);
                    break;
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    break;
                case TRANSACTION_read:
                    // The buffer size comes from the client's requested length, so each read
                    // allocates that many bytes here, whatever the stream holds.
                    byte[] buf = new byte[data.readInt()];
                    int n = read(buf, 0, buf.length);
                    reply.writeNoException();
                    reply.writeInt(n);
                    // Only the bytes read are sent, and a negative count sends an empty array
                    // through Math.max. For example, asking for 4096 bytes and getting 100 sends
                    // the int 100, then 100 bytes.
                    reply.writeByteArray(buf, 0, Math.max(n, 0));
                    break;
                case TRANSACTION_readByte:
                    int b = readByte();
                    reply.writeNoException();
                    reply.writeInt(b);
                    break;
                case TRANSACTION_skip:
                    // skip takes an int count but answers with a long, which is what the proxy
                    // reads.
                    long s = skip(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(s);
                    break;
                // Only TRANSACTION_length gets here after the range check.
                default:
                    int l = length();
                    reply.writeNoException();
                    reply.writeInt(l);
            }
            return true;
        }

        private static class Proxy implements ResponseStream {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Exactly one int goes out per call. The stub reads it for read and skip and leaves it
             * unread otherwise, and the caller must recycle the returned reply.
             */
            private Parcel call(int code, int arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(arg);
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

            private int callInt(int code, int arg) throws RemoteException {
                Parcel r = call(code, arg);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int available() throws RemoteException {
                return callInt(TRANSACTION_available, 0);
            }

            @Override
            public void close() throws RemoteException {
                call(TRANSACTION_close, 0).recycle();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws RemoteException {
                // Only the length travels; buffer and offset stay on the client side, and the stub
                // fills its own array.
                Parcel r = call(TRANSACTION_read, length);
                try {
                    int n = r.readInt();
                    byte[] got = r.createByteArray();
                    // The array is read before the count check so the reply is consumed in order;
                    // when n is 0 or negative nothing is copied and n is returned unchanged.
                    if (n > 0) {
                        System.arraycopy(got, 0, buffer, offset, n);
                    }
                    return n;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int read(byte[] buffer) throws RemoteException {
                return read(buffer, 0, buffer.length);
            }

            @Override
            public int readByte() throws RemoteException {
                return callInt(TRANSACTION_readByte, 0);
            }

            @Override
            public long skip(int count) throws RemoteException {
                Parcel r = call(TRANSACTION_skip, count);
                try {
                    return r.readLong();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int length() throws RemoteException {
                return callInt(TRANSACTION_length, 0);
            }
        }
    }
}

/*
 * Binder-side RemoteReader that forwards read and readiness to a StreamReader; without a delegate
 * read returns 0 and isReady returns true.
 */
package app.remote.service.stream;

import android.os.RemoteException;

import codec.text.util.StringDecoder;
import net.rentarex.StreamReader;
import app.net.quality.parcel.RemoteReader;

/**
 * @远程
 */
public class ReaderStubImpl extends RemoteReader.RemoteReaderStub {
    /** 日志 */
    private static final String TAG = StringDecoder.decode("");
    private StreamReader delegate;

    /**
     * @流
     */
    public ReaderStubImpl(StreamReader stream) {
        this.delegate = stream;
    }

    @Override
    public int read(byte[] pBuffer) throws RemoteException {
        // Returns whatever count the delegate's read gives, and the filled buffer goes back
        // through the stub's reply.
        if (this.delegate != null)
            return this.delegate.read(pBuffer);
        return 0;
    }

    @Override
    public boolean isReady() throws RemoteException {
        // Readiness is the delegate's end-of-stream state, so true means the stream is finished.
        if (this.delegate != null)
            return this.delegate.isEof();
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + StringDecoder.decode("") + this.delegate;
    }
}

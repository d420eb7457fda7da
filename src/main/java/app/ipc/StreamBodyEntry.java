/*
 * Request body that pulls its bytes from a RemoteReader. writeTo copies chunks into an output
 * stream through a pooled 2048-byte buffer and returns the total byte count, while writeToParcel
 * sends the reader as a strong binder interface so the body can cross processes. A RemoteException
 * from the reader is rethrown as an IOException.
 */
package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import anet.channel.bytes.ByteArray;
import anet.channel.bytes.ByteArrayProvider;
import anet.channel.request.BodyEntry;

import common.strings.codec.StringDecoder;

import net.rentarex.StreamReader;
import app.net.quality.parcel.RemoteReader;
import app.remote.service.stream.ReaderStubImpl;

import java.io.IOException;
import java.io.OutputStream;

public class StreamBodyEntry implements BodyEntry {
    StreamBodyEntry() {
    }

    public StreamBodyEntry(StreamReader handler) {
        delegate = new ReaderStubImpl(handler);
    }

    /**
     * The creator argument is ignored; delegate stays null until it is set.
     */
    public StreamBodyEntry(SessionParcelCreator creator) {
        this();
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public int writeTo(OutputStream outputStream) throws IOException {
        try {
                ByteArray buffer=ByteArrayProvider.Holder.INSTANCE.obtain(2048);
                int total=0;
                // Reading goes on until the reader reports ready; each read's count is written out
                // and added to total.
                while (!delegate.isReady()){
                    int count=delegate.read(buffer.getBuffer());
                    outputStream.write(buffer.getBuffer(),0,count);
                    total+=count;
                }
                buffer.recycle();
                return total;
        } catch (RemoteException re) {
           throw new IOException(StringDecoder.decode(""), re);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStrongInterface(delegate);
    }

    public static final Parcelable.Creator<StreamBodyEntry> CREATOR = new SessionParcelCreator();
    public RemoteReader delegate=null;
}

/*
 * Rebuilds a StreamBodyEntry from a Parcel by reading a strong binder and converting it with
 * RemoteReaderStub.asInterface into the entry's delegate; nothing else is read from the parcel.
 */
package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.net.quality.parcel.RemoteReader;

public final class SessionParcelCreator implements Parcelable.Creator<StreamBodyEntry> {

    @Override
    public StreamBodyEntry[] newArray(int size) {
        return new StreamBodyEntry[size];
    }

    @Override
    public StreamBodyEntry createFromParcel(Parcel in) {
        StreamBodyEntry returnEntry = new StreamBodyEntry();
        returnEntry.delegate = RemoteReader.RemoteReaderStub.asInterface(in.readStrongBinder());
        return returnEntry;
    }
}

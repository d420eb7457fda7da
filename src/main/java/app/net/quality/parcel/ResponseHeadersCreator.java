package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator behind ResponseHeaders.CREATOR. createFromParcel delegates through
 * readHeaders to ResponseHeaders.fromParcel, and newArray returns a ResponseHeaders array of the
 * requested size with every slot null.
 */
public final class ResponseHeadersCreator implements Parcelable.Creator {

    public ResponseHeaders readHeaders (Parcel source) {
        return ResponseHeaders.fromParcel(source);
    }

    public ResponseHeaders[] createArray (int size) {
        return new ResponseHeaders[size];
    }

    @Override
    public Object createFromParcel (Parcel source) {
        return this.readHeaders(source);
    }

    @Override
    public Object[] newArray (int size) {
        return this.createArray(size);
    }
}

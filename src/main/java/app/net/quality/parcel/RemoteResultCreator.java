/*
 * Parcelable.Creator for FrameData. createFromParcel delegates through readFrameData to
 * FrameData.fromParcel, and newArray returns a FrameData array of the requested size with every
 * slot null.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class RemoteResultCreator implements Parcelable.Creator {

    public FrameData readFrameData (Parcel source) {
            return FrameData.fromParcel(source);
        }

    public FrameData[] createArray (int size) {
            return new FrameData[size];
        }

    @Override
            public Object createFromParcel (Parcel source) {
            return this.readFrameData(source);
        }

    @Override
            public Object[] newArray (int size) {
            return this.createArray(size);
        }
}

/*
 * Parcelable.Creator for NetworkResponse2. createFromParcel delegates through readResponse to
 * NetworkResponse2.fromParcel, and newArray returns a NetworkResponse2 array of the requested size
 * with every slot null.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class NetworkStatisticsCreator implements Parcelable.Creator {
    public NetworkResponse2 readResponse(Parcel source) {
        return NetworkResponse2.fromParcel(source);
    }

    public NetworkResponse2[] createArray(int size) {
        return new NetworkResponse2[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return this.readResponse(source);
    }

    @Override
    public Object[] newArray(int size) {
        return this.createArray(size);
    }
}

/*
 * Parcelable.Creator behind NetworkResponse.CREATOR. createFromParcel delegates through
 * readResponse to NetworkResponse.fromParcel, and newArray returns a NetworkResponse array of the
 * requested size with every slot null.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class NetworkResponseCreator implements Parcelable.Creator {

    public NetworkResponse readResponse(Parcel source) {
        return NetworkResponse.fromParcel(source);
    }

    public NetworkResponse[] createArray(int size) {
        return new NetworkResponse[size];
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

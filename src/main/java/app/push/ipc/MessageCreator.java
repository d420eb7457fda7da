package app.push.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds PushMessage instances from a Parcel and allocates PushMessage
 * arrays of the requested length.
 */
public final class MessageCreator implements Parcelable.Creator{
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new PushMessage(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new PushMessage[i];
    }
}

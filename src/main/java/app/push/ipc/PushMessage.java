/*
 * Parcelable message that carries an action string and a Bundle of extras across Binder calls.
 */
package app.push.ipc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PushMessage implements Parcelable {
    public String action;
    public Bundle extras;

    public static final Parcelable.Creator<PushMessage> CREATOR = new MessageCreator();

    /**
     * Reads the fields in the same order that writeToParcel writes them, action then extras.
     * Changing one side without the other corrupts unmarshalling.
     */
    public  PushMessage(Parcel parcel) {
        action = parcel.readString();
        extras = parcel.readBundle();
    }

    public  PushMessage(String str, Bundle bundle) {
        action = str;
        extras = bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(action);
        parcel.writeBundle(extras);
    }
}

/*
 * A Parcelable chunk of a response body that also serves as Stats.ResponseStats, whose getters map
 * onto its fields. Only the index, size, total and bytes cross a Binder, and userData stays in
 * this process. fromParcel reads the fields in the same order writeToParcel writes them.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import net.rentarex.Stats;

/**
 * One chunk of an answer's body: its index, size, the expected total and the bytes.
 */
public class FrameData implements Parcelable, Stats.ResponseStats {

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<FrameData> CREATOR = new RemoteResultCreator();

    private final int index;
    private final int size;
    private final int total;
    private final byte[] bytes;
    /**
     * Local only: it isn't written to the Parcel, so a received frame has none until setUserData
     * is called.
     */
    private Object userData;

    public FrameData(int index, int size, int total, byte[] bytes) {
        this.index = index;
        this.size = size;
        this.total = total;
        this.bytes = bytes;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * The stats getters return the frame fields: the retry count is the index, the end time is the
     * size and the start time is the total.
     */
    @Override public int getRetryCount() { return index; }
    @Override public int getEndTime() { return size; }
    @Override public int getStartTime() { return total; }
    @Override public byte[] getPayload() { return bytes; }
    @Override public String getHost() { return userData == null ? null : userData.toString(); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(size);
        dest.writeInt(total);
        // Writes at most size bytes; for example, size 100 with a 4096-byte buffer sends 100
        // bytes. A null array is written as null.
        dest.writeByteArray(bytes, 0, bytes == null ? 0 : Math.min(size, bytes.length));
    }

    public static FrameData fromParcel(Parcel in) {
        int index = in.readInt();
        int size = in.readInt();
        int total = in.readInt();
        // createByteArray gives exactly the bytes that were sent, so after the crossing
        // bytes.length equals min(size, original length).
        return new FrameData(index, size, total, in.createByteArray());
    }

    @Override
    public String toString() {
        return "FrameData{index=" + index + ", size=" + size + ", total=" + total + "}";
    }
}

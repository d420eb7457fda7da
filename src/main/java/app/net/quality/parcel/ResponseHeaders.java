/*
 * Parcelable pair of a status code and a header map whose values are lists of strings.
 * writeToParcel writes a 1/0 presence flag, the map when present, then the code. fromParcel,
 * reached through ResponseHeadersCreator, reads back in that order. A failure while reading is
 * logged, and the partly read object is returned.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import anet.channel.util.ALog;

import common.text.codec.StringDecoder;

import java.util.List;
import java.util.Map;

public class ResponseHeaders implements Parcelable{

    public static final Creator<ResponseHeaders> CREATOR = new ResponseHeadersCreator();

    public int statusCode;

    public Map<String, List<String>> headers;

    public ResponseHeaders () {
    }

    /**
     * The map is stored as given, not copied.
     */
    public ResponseHeaders (int code, Map<String, List<String>> headers) {
        this.headers = headers;
        this.statusCode = code;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public Map<String, List<String>> getHeaders () {
        return this.headers;
    }

    public int getStatusCode () {
        return this.statusCode;
    }

    @Override
    public String toString () {
        return StringDecoder.decode("") + this.statusCode + StringDecoder.decode("") + this.headers +
                StringDecoder.decode("");
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        if (this.headers != null) {
            dest.writeInt(1);
            // writeMap writes each key and each list element with a type tag, so they must be
            // types that Parcel can write.
            dest.writeMap(this.headers);
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(this.statusCode);
    }

    public static ResponseHeaders fromParcel (Parcel source) {
            ResponseHeaders _result = new ResponseHeaders();

            try {
                // Only a flag of exactly 1 reads a map; any other value leaves headers null.
                if (source.readInt() == 1) {
                    // readHashMap always yields a HashMap, whatever Map type was written; the
                    // class loader is used for values that need class lookup.
                    _result.headers = source.readHashMap(ResponseHeaders.class.getClassLoader());
                }

                // Read after the map to match the write order; when the flag was 0 this is the
                // next int after the flag.
                _result.statusCode = source.readInt();
            } catch (Throwable e) {
                ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
            }

            return _result;
        }

}

/*
 * Carries a finished answer (status, message, body bytes, headers, statistics and an error) and
 * can be sent through a parcel. Setters fill it on the producing side. writeToParcel and
 * fromParcel then copy the fields in one fixed order that both must share. It also implements
 * NetResponse, so callers read it through that interface's getters.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import anet.channel.util.ErrorConstant;

import net.rentarex.NetResponse;
import app.stats.RequestStats;

import java.util.List;
import java.util.Map;

/**
 * The whole answer of a synchronous request, or of an asynchronous one that could not be sent.
 */
public class NetworkResponse2 implements Parcelable, NetResponse {

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<NetworkResponse2> CREATOR = new NetworkStatisticsCreator();

    private int statusCode;
    private String message;
    private byte[] data;
    private Map<String, List<String>> headers;
    private RequestStats source;
    private Throwable error;

    public NetworkResponse2() {
    }

    public NetworkResponse2(int statusCode) {
        this.statusCode = statusCode;
        this.message = ErrorConstant.getErrMsg(statusCode);
    }

    public void setData(byte[] data) { this.data = data; }
    public void setHeaders(Map<String, List<String>> headers) { this.headers = headers; }
    public void setSource(RequestStats source) { this.source = source; }
    public void setMessage(String message) { this.message = message; }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        // A negative code is treated as an error code. Only then, and only when no message is set
        // yet, is one looked up from ErrorConstant, so a message set earlier through setMessage is
        // kept.
        if (statusCode < 0 && message == null) {
            message = ErrorConstant.getErrMsg(statusCode);
        }
    }

    @Override public RequestStats getScope() { return source; }
    @Override public int getStatusCode() { return statusCode; }
    @Override public Map<String, List<String>> getResponseHeaders() { return headers; }
    @Override public String getStatusText() { return message; }
    @Override public byte[] getBody() { return data; }
    @Override public Throwable getError() { return error; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(message);
        dest.writeByteArray(data);
        dest.writeMap(headers);
        // Statistics and the Throwable go through Java serialization, the same way the request
        // handle sends statistics.
        dest.writeSerializable(source);
        dest.writeSerializable(error);
    }

    @SuppressWarnings("unchecked")
    public static NetworkResponse2 fromParcel(Parcel in) {
        NetworkResponse2 r = new NetworkResponse2();
        r.statusCode = in.readInt();
        r.message = in.readString();
        r.data = in.createByteArray();
        r.headers = in.readHashMap(NetworkResponse2.class.getClassLoader());
        r.source = (RequestStats) in.readSerializable();
        r.error = (Throwable) in.readSerializable();
        return r;
    }

    @Override
    public String toString() {
        return "NetworkResponse2{statusCode=" + statusCode + ", message=" + message
                + ", bodyLength=" + (data == null ? 0 : data.length) + "}";
    }
}

/*
 * Holds a request's fields flat so the request can cross a binder as a Parcelable. One constructor
 * copies them from a NetRequest, flattening its parameter and header lists into maps; the other
 * rebuilds the object from a parcel. writeToParcel and the parcel constructor must list the fields
 * in exactly the same order and with the same types. httpUrl is never written; each side parses it
 * again from url.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import anet.channel.request.BodyEntry;
import anet.channel.util.HttpUrl;

import net.rentarex.KeyValue;
import net.rentarex.NamedValue;
import net.rentarex.NetRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A request as it is handed to the request handlers, in this process or the reader service's.
 */
public class NetworkRequest2 implements Parcelable {

    /**
     * Static CREATOR through which Parcel rebuilds instances using the private parcel constructor.
     */
    public static final Parcelable.Creator<NetworkRequest2> CREATOR = new Parcelable.Creator<NetworkRequest2>() {
        @Override
        public NetworkRequest2 createFromParcel(Parcel in) {
            return new NetworkRequest2(in);
        }

        @Override
        public NetworkRequest2[] newArray(int size) {
            return new NetworkRequest2[size];
        }
    };

    public HttpUrl httpUrl;
    public String seq;
    public String namespace;
    public String url;
    public String bizId;
    public String method;
    public String charset;
    public int connectTimeout;
    public int readTimeout;
    public int retries;
    public BodyEntry body;
    /**
     * Starts as true, so a null NetRequest leaves it true and every other field unset.
     */
    public boolean redirectEnable = true;
    public Map<String, String> params;
    public Map<String, String> headers;

    public NetworkRequest2(NetRequest request) {
        if (request == null) {
            return;
        }
        this.url = request.getUrlString();
        this.httpUrl = HttpUrl.parse(url);
        this.method = request.getMethod();
        this.charset = request.getContentCharset();
        this.connectTimeout = request.getConnectTimeout();
        this.readTimeout = request.getReadTimeout();
        this.retries = request.getRetryTimes();
        this.body = request.getBodyEntry();
        this.redirectEnable = request.isFollowRedirects();
        // params stays null when the request has none, while headers below is always a map,
        // possibly empty.
        if (request.getParams() != null) {
            params = new HashMap<>();
            for (KeyValue kv : request.getParams()) {
                params.put(kv.getKey(), kv.getValue());
            }
        }
        headers = new HashMap<>();
        if (request.getHeaders() != null) {
            for (NamedValue h : request.getHeaders()) {
                headers.put(h.getName(), h.getValue());
            }
        }
        // Entries from the header map go in after the header list, so on a duplicate name the
        // map's value wins; within the list, a later entry replaces an earlier one.
        if (request.getHeaderMap() != null) {
            headers.putAll(request.getHeaderMap());
        }
    }

    @SuppressWarnings("unchecked")
    private NetworkRequest2(Parcel in) {
        seq = in.readString();
        namespace = in.readString();
        url = in.readString();
        httpUrl = HttpUrl.parse(url);
        bizId = in.readString();
        method = in.readString();
        charset = in.readString();
        connectTimeout = in.readInt();
        readTimeout = in.readInt();
        retries = in.readInt();
        // The boolean travels as an int, 1 or 0, matching writeToParcel.
        redirectEnable = in.readInt() != 0;
        body = in.readParcelable(getClass().getClassLoader());
        params = in.readHashMap(getClass().getClassLoader());
        headers = in.readHashMap(getClass().getClassLoader());
    }

    public String getHeader(String name) {
        return headers == null || name == null ? null : headers.get(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seq);
        dest.writeString(namespace);
        dest.writeString(url);
        dest.writeString(bizId);
        dest.writeString(method);
        dest.writeString(charset);
        dest.writeInt(connectTimeout);
        dest.writeInt(readTimeout);
        dest.writeInt(retries);
        dest.writeInt(redirectEnable ? 1 : 0);
        dest.writeParcelable(body, flags);
        dest.writeMap(params);
        dest.writeMap(headers);
    }
}

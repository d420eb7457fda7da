/*
 * Result of a network request, exposed through Stats.ConnectInfo. It holds a status code, a
 * message, caller data and RequestStats, and optionally the original Request and its
 * RequestStatistic. Every public constructor goes through the private one, which fills in a
 * missing message from ErrorConstant.getErrMsg. Only the code, message and stats cross a Parcel.
 * fromParcel, reached through NetworkResponseCreator, reads them back into a new response, so
 * request, statistic and userData are null on the receiving side.
 */
package app.net.quality.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ErrorConstant;

import common.text.codec.StringDecoder;
import net.rentarex.Stats;
import app.stats.RequestStats;

public class NetworkResponse implements Parcelable, Stats.ConnectInfo {

    public static final Creator<NetworkResponse> CREATOR = new NetworkResponseCreator();

    /**
     * statistics for request
     */
    public RequestStats stats = new RequestStats();

    /**
     * Status code
     */
    public int statusCode;

    /**
     * Status message; defaults to the error message for the status code
     */
    public String statusMessage;

    /**
     * Data attached by the caller
     */
    public Object userData;

    public final Request request;
    public final RequestStatistic statistic;

    public NetworkResponse (int statusCode, String statusMessage, Request request) {
        // The statistic is taken from the request, so the two fields agree; a null request gives a
        // null statistic.
        this(statusCode, statusMessage, request, request != null ? request.statistic : null);
    }

    public NetworkResponse (int statusCode, String statusMessage, RequestStatistic statistic) {
        this(statusCode, statusMessage, null, statistic);
    }

    public NetworkResponse (int statusCode) {
        this(statusCode, null, null, null);
    }

    private NetworkResponse (int statusCode, String statusMessage, Request request,
                             RequestStatistic statistic) {
        this.statusCode = statusCode;
        // A null message is replaced by the text ErrorConstant gives for the code. For example,
        // new NetworkResponse(code) reports that text through getDetail.
        this.statusMessage = statusMessage == null ? ErrorConstant.getErrMsg(statusCode)
                : statusMessage;
        this.request = request;
        this.statistic = statistic;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public RequestStats getScope () {
        return this.stats;
    }

    @Override
    public int getCode () {
        return this.statusCode;
    }

    public Object getUserData () {
        return this.userData;
    }

    public void setUserData (Object userData) {
        this.userData = userData;
    }

    @Override
    public String getDetail () {
        return this.statusMessage;
    }

    @Override
    public String toString () {
        return StringDecoder.decode("") + StringDecoder.decode("") + this.statusCode +
                StringDecoder.decode("") + this.statusMessage +
                StringDecoder.decode("") + this.userData +
                StringDecoder.decode("") + this.stats +
                StringDecoder.decode("");
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The write order is code, message, then stats, and fromParcel reads in the same order.
        dest.writeInt(this.statusCode);
        dest.writeString(this.statusMessage);

        if (this.stats != null) {
            // Stats are written as a Java Serializable, so RequestStats and everything it holds
            // must stay serializable.
            dest.writeSerializable(this.stats);
        }
    }

    public static NetworkResponse fromParcel (Parcel source) {
            // Built with code 0, so the constructor first sets the message for code 0; the reads
            // below then overwrite code, message and stats.
            NetworkResponse _result = new NetworkResponse(0);

            // Any read failure is swallowed, and the partly filled object is returned with the
            // fields not yet read still at their defaults.
            try {
                _result.statusCode = source.readInt();
                _result.statusMessage = source.readString();
                _result.stats = (RequestStats) source.readSerializable();
            } catch (Throwable e) {
            }

            return _result;
        }

}

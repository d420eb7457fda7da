/*
 * Holds one connection attempt's address with its retry count, creation and expiry times and type,
 * and converts the record to and from a JSON string with six keys.
 */
package cn.jiguang.connect;

import android.text.TextUtils;

import protect.strings.codec.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectRecord {

    public int retryCount;
    public long createTime;
    public long expireTime;
    public int type;
    public final HostPort address;

    public ConnectRecord(HostPort addr) {
        this.address = addr;
    }

    /**
     * Returns null for empty input, or when the host or port key is missing or malformed. The four
     * other fields are optional and default to 0. The rebuilt address has no resolvedAddress,
     * because it is made from the host text.
     */
    public static ConnectRecord fromJson(String value) {
        if (TextUtils.isEmpty(value)) return null;
        try {
            JSONObject json = new JSONObject(value);
            String host = json.getString(StringDecoder.decode(""));
            int port = json.getInt(StringDecoder.decode(""));
            HostPort addr = new HostPort(host, port);
            ConnectRecord record = new ConnectRecord(addr);
            record.retryCount = json.optInt(StringDecoder.decode(""));
            record.createTime = json.optLong(StringDecoder.decode(""));
            record.expireTime = json.optLong(StringDecoder.decode(""));
            record.type = json.optInt(StringDecoder.decode(""));
            return record;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Needs a non-null address. A JSONException gives null rather than a partial string.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(StringDecoder.decode(""), address.host);
            json.put(StringDecoder.decode(""), address.port);
            json.put(StringDecoder.decode(""), retryCount);
            json.put(StringDecoder.decode(""), createTime);
            json.put(StringDecoder.decode(""), expireTime);
            json.put(StringDecoder.decode(""), type);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectRecord)) return false;

        ConnectRecord that = (ConnectRecord) o;
        // All five fields must match, and addresses compare by host and port only.
        return retryCount == that.retryCount && createTime == that.createTime && expireTime == that.expireTime
                && type == that.type && (address != null ? address.equals(that.address) : that.address == null);
    }

    @Override
    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + retryCount;
        // Each long time is folded into an int by xoring its high and low 32 bits, which keeps
        // hashCode consistent with equals.
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        result = 31 * result + (int) (expireTime ^ (expireTime >>> 32));
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + address + StringDecoder.decode("")
                + retryCount + StringDecoder.decode("")
                + createTime + StringDecoder.decode("")
                + expireTime + StringDecoder.decode("")
                + type + "}";
    }
}

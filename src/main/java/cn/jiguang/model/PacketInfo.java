/*
 * Holds one packet's tag, extra text, integer type and timestamp in a mutable object whose setters
 * return the same instance, so calls can be chained when it is built. toString renders all four
 * fields in that order.
 */
package cn.jiguang.model;

import stringcodec.runtime.decoder.StringDecoder;

public class PacketInfo {

    private String tag;

    private String extra;

    private int type;

    private long timestamp;


    /**
     * Returns this instance so that several setters can be chained on one new object.
     */
    public PacketInfo setType(int type) {
        this.type = type;
        return this;
    }

    public PacketInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PacketInfo setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }


    public PacketInfo setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Tag and extra are each followed by a closing quote, while type and timestamp are
        // appended unquoted.
        sb.append(StringDecoder.decode("")).append(tag).append("'");
        sb.append(StringDecoder.decode("")).append(extra).append("'");
        sb.append(StringDecoder.decode("")).append(type);
        sb.append(StringDecoder.decode("")).append(timestamp);
        sb.append("\n}");
        return sb.toString();
    }
}

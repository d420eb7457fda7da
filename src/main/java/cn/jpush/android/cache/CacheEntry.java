/*
 * Holds one cached record as seven plain mutable fields: message id, type, status, flags, extra
 * text, start time and end time. CacheDatabase.readRow fills it from a cursor row. Every field
 * starts at zero or the empty string, and toString joins all seven for logging.
 */
package cn.jpush.android.cache;

import stringguard.runtime.decoder.StringDecoder;

public class CacheEntry {
    private long msgId = 0;
    private int type = 0;
    private int status = 0;
    private int flags = 0;
    private String extra = "";
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Sets each field again to the same default as its initializer, so a new entry always starts
     * at zero and the empty string.
     */
    public CacheEntry() {
        this.msgId = 0;
        this.type = 0;
        this.status = 0;
        this.flags = 0;
        this.extra = "";
        this.startTime = 0;
        this.endTime = 0;
    }

    public long getMsgId() {
        return msgId;
    }


    public void setType(int type) {
        this.type = type;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return status;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getExtra() {
        return extra;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // Joins all seven fields with fixed separators; readRow logs this text for each row it
        // reads.
        return StringDecoder.decode("") + this.msgId + StringDecoder.decode("") + this.type
                + StringDecoder.decode("") + this.status + StringDecoder.decode("") + this.flags
                + StringDecoder.decode("") + this.extra + StringDecoder.decode("") + this.startTime + StringDecoder.decode("") + this.endTime + StringDecoder.decode("");
    }

}

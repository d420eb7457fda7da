/*
 * One resolved address as stored in either address table. id is its own row id and hostId is the
 * id of the HostRecord it belongs to; DatabaseHelper.saveHost assigns both, and ttl is kept as a
 * string.
 */
package com.alibaba.sdk.android.httpdns.cache;

import obfuscation.strings.runtime.StringDecoder;

public class IpRecord {
    public long id;
    public long hostId;
    public String ip;
    public String ttl;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(id);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(hostId);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(ip);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(ttl);
        builder.append(StringDecoder.decode(""));

        return builder.toString();
    }
}

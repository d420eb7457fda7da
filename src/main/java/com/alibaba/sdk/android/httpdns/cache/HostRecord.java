/*
 * Holds one cached host resolution as public fields: the host name and cache key that together
 * identify it, its time, its IPv4 and IPv6 address lists, and two extra strings. DatabaseHelper
 * sets id when it inserts the host row and copies that id into each address record's hostId.
 * toString builds a one-line dump of every field, printing the addresses through
 * IpRecord.toString.
 */
package com.alibaba.sdk.android.httpdns.cache;

import obfuscation.strings.runtime.StringDecoder;

import java.util.ArrayList;

public class HostRecord {

    public long id;
    public String host;
    public String cacheKey;
    /**
     * Epoch seconds as a decimal string; DatabaseHelper converts it with TimeUtils when storing
     * and when loading.
     */
    public String time;
    public ArrayList<IpRecord> ipv4Records;
    public ArrayList<IpRecord> ipv6Records;
    public String extraData;
    public String extraInfo;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(id);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(host);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(cacheKey);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(time);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));


        // A null list and an empty list are both skipped, so they print the same.
        if (ipv4Records != null && ipv4Records.size() > 0) {
            for (IpRecord record : ipv4Records) {
                builder.append(record);
            }
        }
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));

        if (ipv6Records != null && ipv6Records.size() > 0) {
            for (IpRecord record : ipv6Records) {
                builder.append(record);
            }
        }

        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(extraData);
        builder.append(StringDecoder.decode(""));
        builder.append(StringDecoder.decode(""));
        builder.append(extraInfo);
        builder.append(StringDecoder.decode(""));

        return builder.toString();
    }

}

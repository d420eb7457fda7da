/*
 * Defines TrafficRecord, an immutable record of the traffic that one service exchanged with one
 * host.
 */
package com.taobao.accs.ut.monitor;

public class TrafficsMonitor {

    /** Traffic of one service to one host on one day. */
    public static class TrafficRecord {
        public final String service;
        public final String host;
        public final String version;
        /**
         * True for received traffic, false for sent traffic.
         */
        public final boolean isReceive;
        public final String date;
        public final long size;

        public TrafficRecord(String service, String host, String version, boolean isReceive, String date, long size) {
            this.service = service;
            this.host = host;
            this.version = version;
            this.isReceive = isReceive;
            this.date = date;
            this.size = size;
        }
    }
}

/*
 * Traffic record copied from a RequestStatistic at construction: the url as identifier, the
 * protocol, and the bytes sent and received. With a null statistic only refer is set; the other
 * fields stay null or zero.
 */
package anet.channel.flow;

import anet.channel.statist.RequestStatistic;

/**
 * Traffic of one request: who asked, the protocol and the bytes up and down.
 */
public class FlowStat {
    public String refer;
    public String protocoltype;
    public String req_identifier;
    public long upstream;
    public long downstream;

    public FlowStat(String refer, RequestStatistic rs) {
        this.refer = refer;
        if (rs != null) {
            this.protocoltype = rs.protocolType;
            this.req_identifier = rs.url;
            this.upstream = rs.sendDataSize;
            this.downstream = rs.recDataSize;
        }
    }
}

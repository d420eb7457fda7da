/*
 * Stand-in for the analytics library's request record (an outside analytics library):
 * the fields the network SDK fills.
 */
package com.taobao.analysis.fulltrace;

public class RequestInfo {
    public String host, bizId, url, netType, protocolType, netErrorCode, pTraceId;
    public int retryTimes, ret;
    public boolean isCbMain, isReqMain, isReqSync;
    public long netReqStart, netReqServiceBindEnd, netReqProcessStart, netReqSendStart, netRspRecvEnd,
            netRspCbDispatch, netRspCbStart, netRspCbEnd, reqDeflateSize, reqInflateSize, rspDeflateSize,
            rspInflateSize, serverRT, sendDataTime, firstDataTime, recvDataTime;
}

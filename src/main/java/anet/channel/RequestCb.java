/*
 * Receives one request's results in order: onResponseCode once, onDataReceive per chunk with
 * isLast on the final one, then onFinish.
 */
package anet.channel;

import anet.channel.bytes.ByteArray;
import anet.channel.statist.RequestStatistic;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of one request: status and headers, body chunks, then the end.
 */
public interface RequestCb {
    void onResponseCode(int code, Map<String, List<String>> headers);

    void onDataReceive(ByteArray data, boolean isLast);

    void onFinish(int code, String msg, RequestStatistic statistic);
}

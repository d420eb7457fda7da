/*
 * Logs a warning with the host and code for a request whose statistic shows ret 0 and a negative
 * status code. Any other statistic is ignored.
 */
package anet.channel.detect;

import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;

/**
 * Looks at finished requests and notes the hosts whose requests failed.
 */
public class FailedRequestDetector {
    public static void onRequestFinished(RequestStatistic rs) {
        if (rs != null && rs.ret == 0 && rs.statusCode < 0) {
            ALog.w("anet.Detect", "request failed", null, "host", rs.host, "code", rs.statusCode);
        }
    }
}

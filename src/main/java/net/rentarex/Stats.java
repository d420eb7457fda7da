/*
 * Read-only views of request statistics: ResponseStats for retries, start and end times, payload
 * and host; ConnectInfo for scope, detail and code.
 */
package net.rentarex;

import app.stats.RequestStats;

/**
 * Request response statistics collection
 */
public class Stats {
    /**
     * Response stats
     */
    public interface ResponseStats {

        int getRetryCount();

        int getEndTime();

        int getStartTime();

        byte[] getPayload();

        String getHost();
    }

    /**
     * Connect info
     */
    public interface ConnectInfo {
        RequestStats getScope();

        String getDetail();

        int getCode();
    }
}

/*
 * Groups four callback interfaces, each a BaseCallback, one per stage of a request: the result
 * stream, status and response headers, errors with response stats, and connection stats. Every
 * method also receives the caller's userData object; onHeaders alone returns a boolean to its
 * invoker.
 */
package net.rentarex;

import app.net.quality.parcel.ResponseStream;

import java.util.List;
import java.util.Map;

public class Callbacks {
    public interface ResultCallback extends BaseCallback {
        void onResult(ResponseStream resultStream, Object userData);
    }

    public interface HeaderCallback extends BaseCallback {
        boolean onHeaders(int statusCode, Map<String, List<String>> respHeaders, Object userData);
    }

    public interface ErrorCallback extends BaseCallback {
        void onError(Stats.ResponseStats stats, Object userData);
    }

    public interface StatsCallback extends BaseCallback {
        void onStats(Stats.ConnectInfo connectInfo, Object userData);
    }
}

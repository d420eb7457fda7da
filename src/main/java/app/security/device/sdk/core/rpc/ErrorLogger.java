/*
 * Static factories that return the shared report clients: either the direct ReportClient or the
 * RemoteReportClient wrapper. A null context yields null instead of a client.
 */
package app.security.device.sdk.core.rpc;

import android.content.Context;

import app.security.device.sdk.core.rpc.remote.RemoteReportApi;
import app.security.device.sdk.core.rpc.remote.RemoteReportClient;

public class ErrorLogger {
    public static ReportApi createClient(Context context, String gateUrl) {
        if (null == context) {
            return null;
        }
        // The gateUrl only takes effect on the call that first creates the singleton.
        return ReportClient.getInstance(context, gateUrl);
    }

    public static RemoteReportApi createRemoteClient(Context context, String gateUrl) {
        if (null == context) {
            return null;
        }
        return RemoteReportClient.getInstance(context, gateUrl);
    }

    public static String getDefaultValue() {
        return null;
    }

}

/*
 * Higher-level report contract in SDK model types: reportData takes a ReportData and yields a
 * ReportResult instead of the RPC service types.
 */
package app.security.device.sdk.core.rpc.remote;

import app.security.device.sdk.core.rpc.model.ReportData;
import app.security.device.sdk.core.rpc.model.ReportResult;

import org.json.JSONException;

public interface RemoteReportApi {
    public boolean collectLog(String logData) throws JSONException;

    public ReportResult reportData(ReportData reportData) throws InterruptedException;
}

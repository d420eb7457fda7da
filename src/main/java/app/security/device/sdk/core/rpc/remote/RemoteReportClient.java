/*
 * Singleton adapter that exposes the report client through SDK model types. It converts each
 * ReportData with ReportConverter, delegates to the ReportClient obtained from ErrorLogger, and
 * converts the reply back.
 */
package app.security.device.sdk.core.rpc.remote;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import app.security.device.sdk.core.rpc.ErrorLogger;
import app.security.device.sdk.core.rpc.ReportApi;
import app.security.device.sdk.core.rpc.model.ReportConverter;
import app.security.device.sdk.core.rpc.model.ReportData;
import app.security.device.sdk.core.rpc.model.ReportResult;

import org.json.JSONException;

public class RemoteReportClient implements RemoteReportApi {
    /**
     * Set only by getInstance, so collectLog and reportData need getInstance to have run first
     * with a non-null context.
     */
    private static ReportApi remoteClient = null;

    private static RemoteReportApi clientInstance = null;

    public static RemoteReportApi getInstance(Context context, String gateUrl) {
        if (null == context) {
            return null;
        }
        if (null == clientInstance) {
            remoteClient = ErrorLogger.createClient(context, gateUrl);
            clientInstance = new RemoteReportClient();
        }
        return clientInstance;
    }

    @Override
    public boolean collectLog(String logData) throws JSONException {
        return remoteClient.collectLog(logData);
    }

    @Override
    public ReportResult reportData(ReportData reportData) throws InterruptedException {

        // A null ReportData converts to a null request, which ReportClient answers with null,
        // which then converts back to null.
        DataReportRequest request = ReportConverter.toRequest(reportData);
        DataReportResult result = remoteClient.reportData(request);
        return ReportConverter.toResult(result);
    }

}

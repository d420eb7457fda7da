/*
 * Contract for the low-level report client: collectLog sends raw log text, and reportData sends a
 * DataReportRequest and returns the service's DataReportResult.
 */
package app.security.device.sdk.core.rpc;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

public interface ReportApi {
    public boolean collectLog(String logData) throws JSONException;

    public DataReportResult reportData(DataReportRequest reportData) throws InterruptedException;
}

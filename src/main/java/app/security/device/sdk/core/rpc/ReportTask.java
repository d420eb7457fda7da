/*
 * Runnable that makes one data-report call on a background thread for ReportClient.reportData. It
 * publishes the outcome both in its volatile result field, which the caller polls, and in
 * ReportClient's shared last result.
 */
package app.security.device.sdk.core.rpc;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import app.common.codec.StringDecoder;
import app.support.util.StringUtils2;

public class ReportTask implements Runnable {
    public final ReportClient client;
    public final DataReportRequest request;
    public volatile DataReportResult result;

    public ReportTask(ReportClient client, DataReportRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            result = ReportClient.setLastResult(ReportClient.getReportService(client).reportData(request));
        } catch (Throwable err) {
            // Any failure becomes a result with success false and a resultCode made of a decoded
            // string followed by the stack trace text, so the polling caller still gets a non-null
            // value.
            DataReportResult failed = new DataReportResult();
            failed.success = false;
            failed.resultCode = StringDecoder.decode("") + StringUtils2.stackTraceToString(err);
            new StringBuilder(StringDecoder.decode("")).append(StringUtils2.stackTraceToString(err));
            result = ReportClient.setLastResult(failed);
        }
    }
}

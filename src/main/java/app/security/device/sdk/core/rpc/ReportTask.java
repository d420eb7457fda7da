package app.security.device.sdk.core.rpc;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import app.common.codec.StringDecoder;
import app.support.util.StringUtils2;

public class ReportTask implements Runnable {
    public final ReportClient client;
    public final DataReportRequest request;

    public ReportTask(ReportClient client, DataReportRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            ReportClient.setLastResult(ReportClient.getReportService(client).reportData(request));
        } catch (Throwable err) {
            ReportClient.setLastResult(new DataReportResult());
            ReportClient.getLastResult().success = false;
            ReportClient.getLastResult().resultCode = StringDecoder.decode("") + StringUtils2.stackTraceToString(err);
            new StringBuilder(StringDecoder.decode("")).append(StringUtils2.stackTraceToString(err));
        }
    }
}

/*
 * Singleton RPC client that builds HTTP proxies for a bug-track service and a data-report service
 * against one gate URL. collectLog uploads compressed log text and reads a Boolean from the JSON
 * reply. reportData runs the report call on a new thread through ReportTask and polls for its
 * result until a timeout. ReportTask also writes each outcome into a static last-result field
 * shared by all callers.
 */
package app.security.device.sdk.core.rpc;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.RpcParams;
import com.alipay.android.phone.mrpc.core.HttpRpcFactory;
import com.alipay.android.phone.mrpc.core.RpcFactory;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import app.common.codec.StringDecoder;
import app.security.device.sdk.core.rpc.constant.ReportConstants;
import app.support.util.StringUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportClient implements ReportApi {
    private static ReportClient instance;
    private BugTrackMessageService bugTrackService = null;
    private DataReportService reportService = null;
    private static DataReportResult lastResult = null;
    private RpcFactory rpcClient = null;

    private ReportClient(Context context, String gateUrl) {
        RpcParams rpcParams = new RpcParams();
        rpcParams.setGateUrl(gateUrl);
        rpcClient = new HttpRpcFactory(context);
        this.bugTrackService = rpcClient.getRpcProxy(BugTrackMessageService.class, rpcParams);
        this.reportService = rpcClient.getRpcProxy(DataReportService.class, rpcParams);
    }

    /**
     * Synchronized so only one instance is built; later calls return it and ignore their own
     * context and gateUrl.
     */
    public synchronized static ReportClient getInstance(Context context, String gateUrl) {
        if (instance == null) {
            instance = new ReportClient(context, gateUrl);
        }
        return instance;
    }

    @Override
    public boolean collectLog(String logData) throws JSONException {
        if (StringUtils2.isBlank(logData)) {
            return false;
        }

        if (bugTrackService != null) {
            String resultStr = null;
            try {
                // Any exception from the compressed upload is swallowed, which leaves resultStr
                // null so the method returns false.
                resultStr = bugTrackService.logCollect(StringUtils2.encodeCompressed(logData));
            } catch (Throwable err) {

            }
            if (!StringUtils2.isBlank(resultStr)) {
                // The JSON value under the decoded key must be a Boolean or the cast throws;
                // unparsable reply text throws JSONException to the caller.
                return (Boolean)new JSONObject(resultStr).get(StringDecoder.decode(""));
            }
        }
        return false;
    }

    @Override
    public DataReportResult reportData(DataReportRequest request) throws InterruptedException {
        if (null == request) {
            return null;
        }

        if (reportService != null) {
            setLastResult(null);

            ReportTask task = new ReportTask(this, request);
            new Thread(task).start();

            // Poll until the worker thread stores this request's result or the timeout runs out
            int wait = ReportConstants.TIMEOUT_MS;
            // The wait starts at 300000 and drops by 50 per pass, so this allows up to 6001
            // sleeps, about five minutes; if the worker has not finished by then, null is
            // returned.
            while (null == task.result && wait >= 0) {
                Thread.sleep(50);
                wait -= 50;
            }
            return task.result;
        }
        // Only reached when the data-report proxy is null; returns whatever an earlier call
        // stored, possibly null.
        return getLastResult();
    }

    public static DataReportResult setLastResult(DataReportResult result) {
        lastResult = result;
        return result;
    }

    public static DataReportResult getLastResult() {
        return lastResult;
    }

    public static DataReportService getReportService(ReportClient client) {
        return client.reportService;
    }

}

/*
 * Maps between the SDK's own report models and the RPC service's request and result types.
 * toRequest packs a ReportData into a DataReportRequest, and toResult unpacks a DataReportResult's
 * string map into a ReportResult. Both return null for null input, so a null passed to
 * RemoteReportClient.reportData comes back as null.
 */
package app.security.device.sdk.core.rpc.model;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import app.common.codec.StringDecoder;
import app.support.util.StringUtils2;

import java.util.HashMap;
import java.util.Map;

public class ReportConverter {

    public static DataReportRequest toRequest(ReportData din) {
        DataReportRequest dout = new DataReportRequest();

        if (din == null) {
            return null;
        }

        dout.os = din.os;
        dout.rpcVersion = din.rpcVersion;

        // The business type and the four business strings in the new map each use a key from
        // StringDecoder.
        dout.bizType = StringDecoder.decode("");

        dout.bizData = new HashMap<String, String>();
        dout.bizData.put(StringDecoder.decode(""), din.bizDataOne);
        dout.bizData.put(StringDecoder.decode(""), din.bizDataTwo);
        dout.bizData.put(StringDecoder.decode(""), din.bizDataThree);
        dout.bizData.put(StringDecoder.decode(""), din.bizDataFour);


        dout.deviceData = din.deviceData;

        return dout;
    }

    public static ReportResult toResult(DataReportResult din) {
        ReportResult dout = new ReportResult();

        if (din == null) {
            return null;
        }

        dout.success = din.success;
        dout.resultCode = din.resultCode;

        Map<String, String> dataStorage = din.resultData;
        if (dataStorage != null) {
            dout.bizData1 = dataStorage.get(StringDecoder.decode(""));
            dout.bizData2 = dataStorage.get(StringDecoder.decode(""));
            dout.extraTwo = dataStorage.get(StringDecoder.decode(""));
            dout.extraOne = dataStorage.get(StringDecoder.decode(""));
            dout.tag = dataStorage.get(StringDecoder.decode(""));
            // Whenever a result map exists, rpcVersion is set to an empty string and is not read
            // from the map.
            dout.rpcVersion = "";

            String result = dataStorage.get(StringDecoder.decode(""));
            // One packed string feeds two fields by position: "ABC" gives bizType "A" and
            // deviceInfo "C", while "AB" sets only bizType and leaves deviceInfo null.
            if (StringUtils2.isNotBlank(result)) {
                if (result.length() > 0) {
                    dout.bizType = "" + result.charAt(0);
                }
                if (result.length() >= 3) {
                    dout.deviceInfo = "" + result.charAt(2);
                }
            }

            // Without this key, memo keeps its default empty string instead of becoming null.
            if (dataStorage.containsKey(StringDecoder.decode(""))) {
                dout.memo = dataStorage.get(StringDecoder.decode(""));
            }
        }

        return dout;
    }
}

/*
 * Report outcome returned to SDK callers and filled by ReportConverter.toResult, with helpers that
 * reduce it to one of three status codes.
 */
package app.security.device.sdk.core.rpc.model;

import app.common.codec.StringDecoder;
import app.support.util.StringUtils2;

public class ReportResult extends BaseResult {
    public static final String EMPTY_VALUE = StringDecoder.decode("");
    public static final String DEFAULT_VALUE = StringDecoder.decode("");

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_ENABLED = 2;
    public static final int STATUS_DISABLED = 3;

    public String bizData2;
    public String tag;
    public String deviceInfo;
    public String bizType;
    public String extraOne;
    public String bizData1;
    public String memo = "";
    public String extraTwo;
    public String rpcVersion;

    public boolean isTypeEmpty() {
        return StringDecoder.decode("").equals(bizType);
    }

    public String getStatusOrEmpty() {
        return deviceInfo == null ? StringDecoder.decode("") : deviceInfo;
    }

    /**
     * Success with a blank bizData1 gives 2 and with a non-blank one gives 1; failure gives 3 when
     * resultCode equals EMPTY_VALUE and 2 otherwise.
     */
    public int getStatus() {
        if (success) {
            return StringUtils2.isBlank(bizData1) ? STATUS_ENABLED : STATUS_PENDING;
        }
        return EMPTY_VALUE.equals(resultCode) ? STATUS_DISABLED : STATUS_ENABLED;
    }
}

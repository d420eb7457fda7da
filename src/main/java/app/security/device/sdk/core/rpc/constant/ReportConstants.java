/*
 * Constants for the report RPC layer: the polling timeout and a decoded result-type string.
 */
package app.security.device.sdk.core.rpc.constant;

import app.common.codec.StringDecoder;

public class ReportConstants {

    public static final int TIMEOUT_MS = 300000; // 1000 * 60 * 5

    public static final String RESULT_TYPE = StringDecoder.decode("Vg==");
}

/*
 * Defines the SDK's negative error codes and maps a code to a short message. The -1xx codes cover
 * general failures and the -2xx codes cover network and request failures.
 */
package anet.channel.util;

/**
 * Error codes of the network SDK and their messages.
 */
public class ErrorConstant {
    public static final int ERROR_UNKNOWN = -100;
    public static final int ERROR_EXCEPTION = -101;
    public static final int ERROR_PARAM_ILLEGAL = -102;
    public static final int ERROR_REMOTE_CALL_FAIL = -103;
    public static final int ERROR_NO_NETWORK = -200;
    public static final int ERROR_GET_PROCESS_NULL = -201;
    public static final int ERROR_REQUEST_TIMEOUT = -202;
    public static final int ERROR_IO_EXCEPTION = -203;
    public static final int ERROR_REQUEST_CANCEL = -204;
    public static final int ERROR_REQUEST_FAIL_IN_BG = -205;
    public static final int ERROR_DATA_LENGTH_NOT_MATCH = -206;

    /**
     * Known codes get their own message. Any other code of zero or above reads SUCCESS (e.g. 200),
     * and any other negative code reads "error " plus the code, e.g. -300 gives "error -300".
     */
    public static String getErrMsg(int code) {
        switch (code) {
            case ERROR_UNKNOWN: return "unknown error";
            case ERROR_EXCEPTION: return "request exception";
            case ERROR_PARAM_ILLEGAL: return "illegal request parameter";
            case ERROR_REMOTE_CALL_FAIL: return "remote call failed";
            case ERROR_NO_NETWORK: return "no network";
            case ERROR_GET_PROCESS_NULL: return "result unavailable";
            case ERROR_REQUEST_TIMEOUT: return "request timeout";
            case ERROR_IO_EXCEPTION: return "io exception";
            case ERROR_REQUEST_CANCEL: return "request canceled";
            case ERROR_REQUEST_FAIL_IN_BG: return "request refused in background";
            case ERROR_DATA_LENGTH_NOT_MATCH: return "content length mismatch";
            default: return code >= 0 ? "SUCCESS" : "error " + code;
        }
    }
}

/*
 * A callback given a report's result code when sending ends.
 */
package cn.jiguang.api;

/** Told the result code of a report once it is sent (0) or has failed. */
public interface ReportCallBack {
    void onFinish(int code);
}

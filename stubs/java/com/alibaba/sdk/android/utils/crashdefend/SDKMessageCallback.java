/* Stand-in for the telemetry library's crash-defend callback (not in this build); nothing here calls it. */
package com.alibaba.sdk.android.utils.crashdefend;

public interface SDKMessageCallback {
}

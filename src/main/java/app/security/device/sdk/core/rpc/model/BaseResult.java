/*
 * Common outcome fields; they default to success false and an empty resultCode.
 */
package app.security.device.sdk.core.rpc.model;

public class BaseResult {
    public boolean success = false;
    public String resultCode = "";
}

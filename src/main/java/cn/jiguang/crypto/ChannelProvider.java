/*
 * A bare static int with no guard; it reads 0 until some code assigns it.
 */
package cn.jiguang.crypto;

/** The vendor push platform this device reports (SdkUtils.getPlatformType); 0: none known. */
public class ChannelProvider {
    public static int platformType;
}

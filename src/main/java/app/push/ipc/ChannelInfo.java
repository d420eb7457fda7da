/*
 * Constants describing the push channel build. DEBUG comes from parsing the string "true", so it
 * is true but is not a compile-time constant.
 */
package app.push.ipc;

public final class ChannelInfo {

    public static final String CHANNEL_PACKAGE = "cn.asus.push";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}

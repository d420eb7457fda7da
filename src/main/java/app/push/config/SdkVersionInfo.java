/*
 * Fixed build constants naming the SDK package, build type and version. Being static final
 * primitives and string literals, they are inlined into calling code at compile time.
 */
package app.push.config;

public final class SdkVersionInfo {
    public static final String PACKAGE_NAME = "cn.jcore.client.android";
    public static final String BUILD_TYPE = "release";
    @Deprecated
    public static final String APP_ID = PACKAGE_NAME;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "3.3.6";

}

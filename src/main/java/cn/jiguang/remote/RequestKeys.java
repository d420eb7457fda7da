/*
 * Constants used as JSON keys. Each is produced by one StringDecoder call when the class first
 * initializes, so every later read returns the same String object. If any of these calls throws,
 * the class fails to initialize, and later uses get NoClassDefFoundError.
 */
package cn.jiguang.remote;

import encrypted.strings.decoder.StringDecoder;

/** The JSON keys of a module resource request (hidden strings). */
public class RequestKeys {
    public static final String MODULE_ID = StringDecoder.decode("");
    public static final String FILE_VERSION = StringDecoder.decode("");
    public static final String BUNDLE_VERSION = StringDecoder.decode("");
    public static final String MODULES = StringDecoder.decode("");
    public static final String TIMESTAMP = StringDecoder.decode("");
    public static final String APP_KEY = StringDecoder.decode("");
    public static final String SERVICE_ID = StringDecoder.decode("");
    public static final String CHANNEL = StringDecoder.decode("");
    public static final String VERSION_NAME = StringDecoder.decode("");
    public static final String APP_NAME = StringDecoder.decode("");
    public static final String PACKAGE_NAME = StringDecoder.decode("");
    public static final String DEVICE_INFO = StringDecoder.decode("");
}

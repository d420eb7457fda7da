/*
 * Reads the property anew on each call, so a change shows on the next call.
 */
package support.mobile.security.sdk.core.config;

/**
 * The gateway URL set for this install, from the system property {@value #GATEWAY_PROPERTY}; it overrides the
 * mode's own gateway.
 */
public final class ModeConfig {
    public static final String GATEWAY_PROPERTY = "apsecurity.gateway.url";

    public static String getOverride() {
        // Null when the property is unset, which callers must read as no override.
        return System.getProperty(GATEWAY_PROPERTY);
    }
}

/*
 * Holds a process-wide integer mode in one eagerly created instance and maps it to a label string.
 * getLabel prefers a non-blank override from ModeConfig. Otherwise modes 1 to 4 each pick their
 * own constant, and any other value, including the initial 0, gets the default.
 */
package com.alipay.apmobilesecuritysdk.mode;

import support.mobile.security.sdk.core.config.ModeConfig;
import app.support.util.StringUtils2;
import support.text.decode.StringDecoder;

public final class ModeHolder {
    private static ModeHolder instance = new ModeHolder();
    /**
     * Starts at 0, which yields the default label until setMode is called with 1 to 4.
     */
    private int mode = 0;

    public static ModeHolder getInstance() {
        return instance;
    }

    public final void setMode(int i) {
        this.mode = i;
    }

    public final int getMode() {
        return this.mode;
    }

    public final String getLabel() {
        // A configured override takes precedence over the mode's own label
        String override = ModeConfig.getOverride();
        if (StringUtils2.isNotBlank(override)) {
            return override;
        }
        // With a blank override, mode 3 returns the third case's constant, while 7 or -1 falls
        // through to the default.
        switch (this.mode) {
            case 1:
                return StringDecoder.decode("");
            case 2:
                return StringDecoder.decode("");
            case 3:
                return StringDecoder.decode("");
            case 4:
                return StringDecoder.decode("");
            default:
                return StringDecoder.decode("");
        }
    }
}

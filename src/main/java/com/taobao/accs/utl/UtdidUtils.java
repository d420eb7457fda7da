/*
 * Passes utdid lookups on to UTDevice.
 */
package com.taobao.accs.utl;

import android.content.Context;

import com.ta.utdid2.device.UTDevice;

public class UtdidUtils {

    /** The device's utdid. */
    public static String getUtdid(Context context) {
        return UTDevice.getUtdid(context);
    }
}

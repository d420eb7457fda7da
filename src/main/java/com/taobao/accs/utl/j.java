package com.taobao.accs.utl;

import android.content.Context;

import com.ta.utdid2.device.UTDevice;

public class j {

    /** The device's utdid. */
    public static String c(Context context) {
        return UTDevice.getUtdid(context);
    }
}

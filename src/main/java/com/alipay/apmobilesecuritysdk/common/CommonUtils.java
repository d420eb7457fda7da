/*
 * Tells whether the running app was built debuggable, by testing the flag in its ApplicationInfo.
 */
package com.alipay.apmobilesecuritysdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class CommonUtils {

	// a debuggable build always checks only for a missing token or id, not for a changed fingerprint
	public static boolean shouldSkipCheck(Context context) {
		try {
			return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Throwable t) {
			// Any failure reading the flags counts as not debuggable.
			return false;
		}
	}
}

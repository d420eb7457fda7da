/*
 * Tells whether an installed package declares a service whose class name matches a fixed name, by
 * reading that package's service list from PackageManager. A package that is missing or declares
 * no services gives false.
 */
package cn.jpush.android.bind;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import cn.jpush.android.log.LogShortcuts;

import app.util.strings.StringDecoder;

public final class ServiceChecker {

	/**
	 * Check service declared in the given package, return true if it's declared, otherwise return false.
	 */
	public static boolean isServiceDeclared(Context context, String serviceName){
		
        ServiceInfo[] si = null;
        PackageManager pm = context.getPackageManager();
        try {
        	// The serviceName argument is used as a package name, and NameNotFoundException leaves
        	// si null.
        	si = pm.getPackageInfo(serviceName, PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (si == null) {
        	LogShortcuts.logDebug(StringDecoder.decode(""), StringDecoder.decode("") + serviceName );
            return false;
        }

		for (int i = 0; i < si.length; i++) {
			LogShortcuts.logDebug(StringDecoder.decode(""), StringDecoder.decode("") + si[i].name);
			// The comparison ignores case, and the first match ends the scan.
			if (StringDecoder.decode("").equalsIgnoreCase(si[i].name)) {
				return true;
			}
		}
		
		return false;
	}
}

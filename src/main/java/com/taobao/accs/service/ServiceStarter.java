/*
 * Starts a service from an Intent, either by binding with a ServiceBinder or by calling
 * startService, depending on ServiceChecker.shouldBind. Outcomes go to ErrorReporter only when the
 * target package equals the caller's package: -2 when bindService returns false, -1 when anything
 * throws, and success after a direct start. A null context or intent is only logged.
 */
package com.taobao.accs.service;

import android.content.Context;
import android.content.Intent;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.ErrorReporter;
import com.taobao.accs.utl.ServiceChecker;
import com.taobao.accs.utl.UtilityImpl;

import strings.runtime.decoder.StringDecoder;

/**
 * Common processing of service start
 */
public class ServiceStarter {
    
    /**
     * Shared with ServiceBinder so both classes log under one tag.
     */
    public static final String TAG = "";

    /**
     * Start service, either by binding to it or by starting it directly
     */
    public static void startService(Context context, Intent intent) {
        if (context != null && intent != null) {
            Context appContext = context.getApplicationContext();
            String pkg = null;

            try {
                String clazz;
                // An implicit intent has no component, so its toString stands in for the class
                // name and pkg is the empty string, which no real package name equals, so no
                // report is sent for it.
                if (intent.getComponent() == null) {
                    clazz = intent.toString();
                    pkg = "";
                } else {
                    clazz = intent.getComponent().getClassName();
                    pkg = intent.getComponent().getPackageName();
                }
                // Bind when the checker asks for it, otherwise start the service directly
                if (ServiceChecker.shouldBind(appContext)) {
                    ALog.i(TAG, StringDecoder.decode(""), StringDecoder.decode(""), intent.toString());
                    // Further reporting for the bind path happens in ServiceBinder's callbacks;
                    // errorBase 0 makes a disconnect report -3.
                    boolean flag = appContext.bindService(intent, new ServiceBinder(intent, appContext, context, 0),
                        Context.BIND_AUTO_CREATE);
                    // bindService returning false means no connection will follow, so the failure
                    // is reported here with -2.
                    if (!flag && context.getPackageName().equals(pkg)) {
                        ErrorReporter.reportFailure(StringDecoder.decode(""), StringDecoder.decode(""), intent.toString(),
                            UtilityImpl.int2String(-2), StringDecoder.decode(""));
                    }
                }
                else {
                    ALog.i(TAG, StringDecoder.decode(""));
                    appContext.startService(intent);
                    if (context.getPackageName().equals(pkg)) {
                        ErrorReporter.reportSuccess(StringDecoder.decode(""), StringDecoder.decode(""), clazz);
                    }
                }
            } catch (Throwable e) {
                // pkg may still be null if the failure came before it was set; equals then returns
                // false and no report is sent.
                ALog.e(TAG, StringDecoder.decode(""), e);
                if (context.getPackageName().equals(pkg)) {
                    ErrorReporter.reportFailure(StringDecoder.decode(""), StringDecoder.decode(""), intent.toString(),
                        UtilityImpl.int2String(-1), StringDecoder.decode(""));
                }
            }
        } else {
            ALog.e(TAG, StringDecoder.decode(""));
        }
    }
}

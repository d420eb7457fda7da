/*
 * Each call fills a fresh ExtraReport and commits it at once.
 */
package com.taobao.accs.utl;

import com.taobao.accs.ut.event.ExtraReport;

/** Success and failure points of the push channel, sent as extra events. */
public class ErrorReporter {

    public static void reportSuccess(String module, String point, String arg) {
        ExtraReport report = new ExtraReport();
        report.module = module;
        report.monitorPoint = point;
        report.arg1 = arg;
        report.success = true;
        report.commit();
    }

    public static void reportFailure(String module, String point, String arg, String errorCode, String errorMsg) {
        ExtraReport report = new ExtraReport();
        report.module = module;
        report.monitorPoint = point;
        report.arg1 = arg;
        // Failures carry the error code in arg2 and the message in extraInfo; successes leave both
        // unset.
        report.arg2 = errorCode;
        report.extraInfo = errorMsg;
        report.success = false;
        report.commit();
    }
}

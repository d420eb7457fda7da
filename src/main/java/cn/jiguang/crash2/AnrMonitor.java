/*
 * Starts one background AnrWatchdog and turns each hang it reports into a CrashException, which
 * goes to the shared CrashCollector.
 */
package cn.jiguang.crash2;

import android.content.Context;

import cn.jiguang.identity2.AnrError;
import cn.jiguang.identity2.ErrorSource;

import encoded.strings.decoder.StringDecoder;

public class AnrMonitor {

    private static AnrWatchdog watchdog;
    private static final Object lock = new Object();

    public static void start3 (Context context){
        synchronized (lock) {
            // The watchdog checks every 10000 ms. Passing false means a hang seen while a debugger
            // is attached is only logged, not reported.
            watchdog = new AnrWatchdog(10000,false,new AnrWatchdog.AnrListener() {
                @Override
                public void onAnr(AnrError anrEvent) {
                    report(anrEvent);
                }
            },context);
            watchdog.start();
        }
    }


    public static void report(AnrError anrEvent){
        sendReport(anrEvent);
    }

    private static void sendReport(AnrError e) {
        ErrorSource threadInfo = new ErrorSource();
        threadInfo.setType(StringDecoder.decode(""));
        // The thread stored in the AnrError becomes the crash thread. CrashReportBuilder compares
        // the source type set above when it builds the report JSON.
        CrashException crashReport = new CrashException(threadInfo, e, e.getThread(), true);
        CrashCollector.getInstance().capture(crashReport);
    }
}

/*
 * Ends a request with status -202 when the delay set by RequestExecutor.scheduleTimeout runs out.
 * Claiming the finished flag with compareAndSet means this does nothing if cancel() or an earlier
 * timeout already ended the request.
 */
package app.net.request.callback;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;

import app.net.quality.parcel.NetworkResponse;
import common.util.strings.StringDecoder;

public class ConnectTimeoutTask implements Runnable {

    public final RequestExecutor executor;

    public ConnectTimeoutTask(RequestExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        if (executor.wrapper.finished.compareAndSet(false, true)) {
            RequestStatistic statistic = executor.wrapper.request.statistic;
            // Guarded on its own so the statistic is only filled in and committed if no other path
            // has recorded an outcome.
            if (statistic.isDone.compareAndSet(false, true)) {
                statistic.statusCode = -202;
                statistic.msg = ErrorConstant.getErrMsg(-202);
                statistic.rspEnd = System.currentTimeMillis();

                ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), executor.wrapper.url, StringDecoder.decode(""), statistic);
                AppMonitor.getInstance().commitStat(new ExceptionStatistic(-202, null, statistic, null));
            }
            // The running task is cancelled before the listener hears the -202 response, which has
            // a null body.
            executor.wrapper.cancelTask();
            executor.wrapper.listener.onFinish(new NetworkResponse(-202, null, executor.wrapper.request.getRequest()));
        }
    }

}

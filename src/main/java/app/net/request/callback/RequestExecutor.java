/*
 * Drives one request from start to finish. The constructor tags the ResponseHandler with the
 * request's seq and wraps both in a session object. Its finished flag, task, future and listener
 * are shared with the task classes. execute() records start statistics. When NetworkConfig's
 * alternate rule does not match the URL, it submits ChainStartTask, which passes the request
 * through the registered senders in RequestChain and arms the timeout only after the last one
 * hands it back. Otherwise it puts a RequestTask on the backup pool and arms the timeout at once.
 * cancel() and ConnectTimeoutTask race on the finished flag, so only the first ends the request.
 */
package app.net.request.callback;

import android.os.Looper;
import android.text.TextUtils;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.monitor.BandwidthSampler;
import anet.channel.request.FutureCancelable;
import anet.channel.request.Request;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;
import anet.channel.util.HttpUrl;

import app.ipc.RequestSession;
import app.ipc.ResponseHandler;
import app.net.quality.parcel.NetworkResponse;
import app.network.config.NetworkConfig;
import app.transport.ListenerRegistry;
import app.transport.RequestSender;
import app.transport.StreamListener;
import net.rentarex.cache.CacheRegistry;
import net.rentarex.cache.CacheStore;
import common.util.strings.StringDecoder;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RequestExecutor {
    /**
     * Named in full because the imported RequestSession from app.ipc is a different type.
     */
    public app.net.request.callback.RequestSession wrapper;
    
    public RequestExecutor(RequestSession process, ResponseHandler responseHandler){
        // The seq is set before the handler is wrapped.
        responseHandler.setSeq(process.seq);
        this.wrapper = new app.net.request.callback.RequestSession(process, responseHandler);
    }

	public static void startTimeout(RequestExecutor executor) {
		executor.scheduleTimeout();
	}

	private void scheduleTimeout() {
		// The delay is the request's timeout in milliseconds, and the future is kept on the
		// session.
		this.wrapper.future = ThreadPoolExecutorFactory.submitScheduledTask(new ConnectTimeoutTask(this), this.wrapper.request.getTimeout(), TimeUnit.MILLISECONDS);
	}

    public void cancel() {
        // Only the first caller to flip the finished flag records the cancel and notifies the
        // listener.
        if (wrapper.finished.compareAndSet(false, true)) {
            HttpUrl url = wrapper.request.getHttpUrl();
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), wrapper.url, StringDecoder.decode(""), url.simpleUrlString());
            RequestStatistic statistic = wrapper.request.statistic;
            if (statistic.isDone.compareAndSet(false, true)) {
                statistic.ret = 2;
                statistic.statusCode = ErrorConstant.ERROR_REQUEST_CANCEL;
                statistic.msg = ErrorConstant.getErrMsg(ErrorConstant.ERROR_REQUEST_CANCEL);
                statistic.rspEnd = System.currentTimeMillis();

                AppMonitor.getInstance().commitStat(new ExceptionStatistic(ErrorConstant.ERROR_REQUEST_CANCEL, null, statistic, null));
                // Adds a bandwidth sample only when more than 102400 bytes arrived, so a cancel
                // after 50 KiB adds none.
                if (statistic.recDataSize > 100 * 1024) {
                    BandwidthSampler.getInstance().addSample(statistic.sendStart, statistic.rspEnd, statistic.recDataSize);
                }
            }
            wrapper.cancelTask();
            wrapper.cancelFuture();
            wrapper.listener.onFinish(new NetworkResponse(ErrorConstant.ERROR_REQUEST_CANCEL, null, wrapper.request.getRequest()));
        }
    }
    
    public Future execute() {
        long start = System.currentTimeMillis();
        // Both fields get the same start time.
        wrapper.request.statistic.reqServiceTransmissionEnd = start;
        wrapper.request.statistic.start = start;
        wrapper.request.statistic.isReqSync = wrapper.request.isRedirectAllowed();
        // True when execute() runs on the main looper's thread.
        wrapper.request.statistic.isReqMain = (Looper.myLooper() == Looper.getMainLooper());
        
        try{
            // A missing or non-numeric header makes Long.valueOf throw, which is ignored, leaving
            // netReqStart unset.
            String reqStart = wrapper.request.getHeader(StringDecoder.decode(""));
            wrapper.request.statistic.netReqStart = Long.valueOf(reqStart);
        }catch (Exception e){}

        String traceId = wrapper.request.getHeader(StringDecoder.decode(""));
        // The trace id is stored only when the header is present and not empty.
        if (!TextUtils.isEmpty(traceId)) {
            wrapper.request.statistic.traceId = traceId;
        }
        wrapper.request.statistic.process = wrapper.request.getHeader(StringDecoder.decode(""));
        wrapper.request.statistic.pTraceId = wrapper.request.getHeader(StringDecoder.decode(""));
        String sb = StringDecoder.decode("") + traceId + StringDecoder.decode("") + StringDecoder.decode("");
        ALog.e(StringDecoder.decode(""), sb, wrapper.url, StringDecoder.decode(""), wrapper.request.getRequest().getBizId(),
                StringDecoder.decode(""), wrapper.request.statistic.process, StringDecoder.decode(""), wrapper.request.getUrlString());
        if(!NetworkConfig.matchesAlternateRule(wrapper.request.getHttpUrl())){
            ThreadPoolExecutorFactory.submitPriorityTask(new ChainStartTask(this), ThreadPoolExecutorFactory.Priority.HIGH);
        }else{
            RequestTask task = new RequestTask(wrapper);
            wrapper.task = task;
            // The handle pairs the backup pool's Future with the request seq, so the task can be
            // cancelled later.
            task.cancelable = new FutureCancelable(ThreadPoolExecutorFactory.submitBackupTask(new BackupRequestTask(this)), wrapper.request.getRequest().getSeq());
            scheduleTimeout();
        }
        return new CancelableFuture(this);
    }

    // Passes the request through each registered sender before running it.
    public class RequestChain implements RequestSender.RequestSenderCallback {
        /**
         * Position in ListenerRegistry of the next sender to call.
         */
        private int index = 0;
        private Request request = null;
        private StreamListener callback = null;

        public RequestChain(int index, Request request, StreamListener callback) {
            this.index = index;
            this.request = request;
            this.callback = callback;
        }


        @Override
        public StreamListener getCallback() {
            return this.callback;
        }


        @Override
        public Future send(Request request, StreamListener callback) {
            // A request already ended by cancel or timeout goes no further, and null is returned.
            if (wrapper.finished.get()) {
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), request.getSeq());
                return null;
            }
            int count = ListenerRegistry.getCount();
            // With two senders, chain 0 hands chain 1 to sender 0, chain 1 hands chain 2 to sender
            // 1, and chain 2 runs the request. With no senders, chain 0 runs it.
            if (this.index < count) {
                RequestChain chain = new RequestChain(this.index + 1, request, callback);
                return ListenerRegistry.get(this.index).sendRequest(chain);
            } else {
                // Stores what the last sender passed, so senders may replace the request or
                // callback.
                wrapper.request.setRequest(request);
                wrapper.listener = callback;
                CacheStore store = null;
                // A cache store is looked up only when fallback is enabled, and finding one
                // selects CacheTask over RequestTask2.
                if (NetworkConfig.isFallbackEnabled()) {
                    store = CacheRegistry.findStore(wrapper.request.getUrlString(), wrapper.request.getHeaders());
                }
                wrapper.task = (store != null) ? new CacheTask(wrapper, store) : new RequestTask2(wrapper, null, null);
                // The task runs on this thread before the timeout is scheduled.
                wrapper.task.run();
                startTimeout(RequestExecutor.this);
                return null;
            }
        }


        @Override
        public Request getRequest() {
            return this.request;
        }
    }

}

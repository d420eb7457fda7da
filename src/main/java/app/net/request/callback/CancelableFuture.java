/*
 * Future that forwards cancellation to a RequestExecutor. The two get methods delegate to await
 * and awaitTimed.
 */
package app.net.request.callback;

import net.rentarex.NetResponse;
import util.strings.codec.StringDecoder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 可取消任务
 */
public class CancelableFuture implements Future {
    private boolean cancelled;
    private RequestExecutor source;

    public CancelableFuture(RequestExecutor source) {
        this.source = source;
    }

    @Override
    public boolean cancel(boolean b) {
        // The executor is cancelled only on the first call; cancel returns true on every call,
        // including repeats.
        if (!cancelled) {
            source.cancel();
            cancelled = true;
        }
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        throw new RuntimeException(StringDecoder.decode(""));
    }

    public NetResponse awaitTimed() throws InterruptedException, ExecutionException, TimeoutException {
        throw new RuntimeException(StringDecoder.decode(""));
    }

    public NetResponse await() throws InterruptedException, ExecutionException {
        throw new RuntimeException(StringDecoder.decode(""));
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return await();
    }

    @Override
    public Object get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return awaitTimed();
    }
}

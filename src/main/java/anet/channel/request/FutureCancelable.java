/*
 * Cancels by interrupting the future's thread. HttpConnector checks for the interrupt and then
 * ends without calling onFinish. A null future makes cancel do nothing.
 */
package anet.channel.request;

import java.util.concurrent.Future;

/**
 * Cancels a request that runs as a future.
 */
public class FutureCancelable implements Cancelable {
    private final Future<?> future;
    private final String seq;

    public FutureCancelable(Future<?> future, String seq) {
        this.future = future;
        this.seq = seq;
    }

    @Override
    public void cancel() {
        if (future != null) {
            future.cancel(true);
        }
    }
}

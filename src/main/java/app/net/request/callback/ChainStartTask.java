/*
 * Starts the sender chain at index 0 with the session's current request and listener, which
 * execute() submits at high priority.
 */
package app.net.request.callback;

public class ChainStartTask implements Runnable {

    public final RequestExecutor executor;

    public ChainStartTask(RequestExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        RequestExecutor.RequestChain chain = executor.new RequestChain(0, executor.wrapper.request.getRequest(), executor.wrapper.listener);
        chain.send(executor.wrapper.request.getRequest(), executor.wrapper.listener);
    }

}

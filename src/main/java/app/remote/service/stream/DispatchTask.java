/*
 * Runnable posted to a ReplyDispatcher's Handler carrying one callback type and its payload,
 * handed to ReplyDispatcher.deliver on that handler's thread.
 */
package app.remote.service.stream;

/**
 * the dispatcher task
 */
public class DispatchTask implements Runnable {

    public final ReplyDispatcher dispatcher;

    public final byte type;

    public final Object data;


    public DispatchTask(ReplyDispatcher dispatcher, byte type, Object data) {

        this.dispatcher = dispatcher;
        this.type = type;
        this.data = data;
    }

    @Override
    public void run() {
        ReplyDispatcher.deliver(dispatcher, type, data);

    }
}

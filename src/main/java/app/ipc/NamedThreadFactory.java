/*
 * Creates threads named by formatting a decoded pattern with ExecutorPool's shared counter, so
 * each call takes the next counter value.
 */
package app.ipc;

import core.util.strings.StringDecoder;

import java.util.concurrent.ThreadFactory;

/**
 * 命名线程工厂
 *
 */
public final class NamedThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(final Runnable r) {
        String name = String.format(StringDecoder.decode(""), ExecutorPool.getCounter().getAndIncrement());
        return new Thread(r, name);
    }

}

/*
 * Runnable that, when run, submits the wrapped RequestTask2 to the shared thread pool at HIGH
 * priority instead of running it on the current thread.
 */
package app.net.request.callback;

import anet.channel.thread.ThreadPoolExecutorFactory;

/**
 * 提交高优先级任务
 */
public class PriorityTaskSubmitter implements Runnable {

    public final RequestTask2 task;

    public PriorityTaskSubmitter(RequestTask2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        ThreadPoolExecutorFactory.submitPriorityTask(task, ThreadPoolExecutorFactory.Priority.HIGH);
    }
}

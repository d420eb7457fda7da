/*
 * Runs the task stored in the executor's session, which execute() places on the backup pool.
 */
package app.net.request.callback;

public class BackupRequestTask implements Runnable {

    public final RequestExecutor executor;

    public BackupRequestTask(RequestExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        executor.wrapper.task.run();
    }

}

/*
 * Runs each submitted task on one of two single-thread executors chosen by an integer key, so
 * tasks with the same key run one at a time in the order they were submitted.
 */
package app.ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorPool {
    /**io数目*/
    private static final int poolSize=2;
    private static final ExecutorService[] executors=new ExecutorService[poolSize];
    private static AtomicInteger counter=new AtomicInteger(0);
    static {
            for(int n=0;n<poolSize;n++){
                executors[n]= Executors.newSingleThreadExecutor(new NamedThreadFactory());
            }
    }

    public static void submit2(int sign,Runnable task){
        // The result of sign%2 is in -1..1, so abs never overflows; for example -7 gives -1, then
        // 1, so executor 1, and any even key goes to executor 0.
        int idx=Math.abs(sign%2);
        executors[idx].submit(task);
    }

    public static AtomicInteger getCounter() {
        return counter;
    }
}

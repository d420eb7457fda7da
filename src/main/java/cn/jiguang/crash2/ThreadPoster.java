/*
 * getThread names the thread that post delivers tasks to.
 */
package cn.jiguang.crash2;

/** Runs tasks on one watched thread. */
public interface ThreadPoster {
    void post(Runnable task);

    Thread getThread();
}

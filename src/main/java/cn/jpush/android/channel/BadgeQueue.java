/*
 * Keeps one process-wide FIFO of ids behind the class lock, since every accessor that touches the
 * list is static synchronized; duplicates are allowed and contains scans the whole list.
 */
package cn.jpush.android.channel;

import java.util.LinkedList;

/** The ids of the notifications shown, oldest first, to trim them to the most allowed. */
public class BadgeQueue {

    private static final LinkedList<Integer> IDS = new LinkedList<>();

    public static synchronized boolean contains(int id) {
        return IDS.contains(id);
    }

    public static synchronized void offer(int id) {
        IDS.offer(id);
    }

    /** The oldest id, or 0 when there is none. */
    public static synchronized int poll() {
        Integer id = IDS.poll();
        return id == null ? 0 : id;
    }

    public static synchronized int size() {
        return IDS.size();
    }

    public static int getCount() {
        // Goes through size, so it holds the lock too.
        return size();
    }
}

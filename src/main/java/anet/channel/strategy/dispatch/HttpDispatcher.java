/*
 * Keeps one process-wide set of host names. Additions may come from any thread, duplicates
 * collapse, and a null list is ignored.
 */
package anet.channel.strategy.dispatch;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hosts whose addresses the network SDK resolves through its dispatch.
 */
public class HttpDispatcher {
    private static final HttpDispatcher instance = new HttpDispatcher();
    private final Set<String> hosts = new CopyOnWriteArraySet<>();

    public static HttpDispatcher getInstance() {
        return instance;
    }

    public void addHosts(List<String> list) {
        if (list != null) hosts.addAll(list);
    }
}

/*
 * Stand-in for the push service's gateway address lookup (an outside service whose protocol and
 * host are not in the tree). It knows no addresses; the connector then relies on its other sources
 * (stored hosts and the configured primary host, which tests point at a loopback gateway).
 */
package cn.jiguang.fetcher;

import cn.jiguang.connect.HostPort;

import java.util.LinkedHashSet;

public class AddressFetcher {
    private static final AddressFetcher INSTANCE = new AddressFetcher();

    public static AddressFetcher getInstance() {
        return INSTANCE;
    }

    public LinkedHashSet<HostPort> fetchAddresses(String host, long timeoutMillis) {
        return new LinkedHashSet<>();
    }
}

/*
 * URL-keyed cache contract: put records RequestStats, get returns a String, and expire acts on one
 * URL.
 */
package net.rentarex.memory;

import app.stats.RequestStats;

public interface Cache {
    public void expire(String url);

    public void put(String url, RequestStats requestStats);

    public String get(String url);
}

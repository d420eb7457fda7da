/*
 * Wraps one RequestStatistic; toString gives e.g. RequestMonitorRequestStatistic{host=..., ...}
 * since the statistic's own text follows directly.
 */
package anet.channel.statist;

/**
 * A request's statistic committed under the request-monitor point.
 */
public class RequestMonitor {
    public final RequestStatistic statistic;

    public RequestMonitor(RequestStatistic statistic) {
        this.statistic = statistic;
    }

    @Override
    public String toString() {
        return "RequestMonitor" + statistic;
    }
}

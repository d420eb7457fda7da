/*
 * Finds a reachable endpoint by racing probe tasks (UdpProbeTask) and returns the first
 * ReportPolicy that one of them yields. connect first seeds probes from the default port map and
 * two stored single addresses, then waits up to 60 s on a shared TaskRunner. Only if that fails
 * does it move on to the stored or built-in list and then fetched addresses, before a second 60 s
 * wait. Every candidate goes through tryAddress, which resolves the host, registers one resolved
 * address in the shared AddressPool and submits a probe, while triedAddresses keeps any host or
 * resolved address from being probed twice.
 */
package cn.jiguang.connect;

import android.content.Context;

import cn.jiguang.config5.SdkConfig;
import cn.jiguang.connectivity.DnsResolver;
import cn.jiguang.fetcher.AddressFetcher;
import cn.jiguang.log3.Logger2;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.util2.GeneralUtils;

import f07f15.f07f15.ff0157.f07f15_2;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class GatewayConnector implements Callable {
    /**
     * Holds both the original host entries and the resolved address-port pairs already used, and
     * is kept for the object's lifetime, so both connect rounds skip them; it relies on HostPort
     * equality.
     */
    private LinkedHashSet<HostPort> triedAddresses;
    private LocationReporter config;

    public GatewayConnector(LocationReporter reporter) {
        this.triedAddresses = new LinkedHashSet<>();
        this.config = reporter;
    }

    /**
     * The stored list wins when it parses to at least one entry; a missing, unparsable or empty
     * value falls back to the built-in port map.
     */
    private LinkedHashSet<HostPort> loadAddresses(Context context) {
        LinkedHashSet<HostPort> parse = HostPort.parseList(PreferenceStore.getValue(context, ConfigItem.stringSyncedTwo()));
        return (parse == null || parse.isEmpty()) ? HostPort.fromMap(SdkConfig.getBuiltInPorts()) : parse;
    }

    private void tryAddresses(TaskRunner taskRunner, AddressPool addressFilter) {
        LinkedHashSet<HostPort> parse = HostPort.fromMap(SdkConfig.getDefaultPorts());
        parse.removeAll(this.triedAddresses);
        List<HostPort> shuffled = GeneralUtils.shuffled(parse);
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + shuffled);
        // Random order spreads probes across endpoints; the loop ends early only when tryAddress
        // reports an existing result, so normally every entry gets a probe.
        for (HostPort hostPort : shuffled) {
            if (tryAddress(hostPort, taskRunner, addressFilter)) {
                return;
            }
        }
        // The stored single addresses come after the port map: the flag-true entry first, and the
        // flag-false one only if the first call reports no result.
        HostPort parse2 = HostPort.parse(PreferenceStore.getValue(this.config.context, ConfigItem.stringSyncedByFlag(true)));
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + parse2);
        if (!tryAddress(parse2, taskRunner, addressFilter)) {
            HostPort parse3 = HostPort.parse(PreferenceStore.getValue(this.config.context, ConfigItem.stringSyncedByFlag(false)));
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + parse3);
            tryAddress(parse3, taskRunner, addressFilter);
        }
    }

    // Returns true once a result is available; otherwise submits a probe for the first new resolved address.
    private boolean tryAddress(HostPort hostPort, TaskRunner taskRunner, AddressPool addressFilter) {
        // A result already present ends the caller's loop; true means nothing else, since a
        // submitted probe still returns false below.
        if (taskRunner.hasResult()) {
            return true;
        }
        if (hostPort == null || !hostPort.isValid() || this.triedAddresses.contains(hostPort)) {
            return false;
        }
        // Resolution is bounded to 3000 ms; when no addresses come back the entry is not marked
        // tried, so a later round resolves it again.
        InetAddress[] allAddresses = DnsResolver.getInstance().getAllAddresses(this.config.context, hostPort.host, 3000L, this.config.isSupported());
        if (allAddresses != null && allAddresses.length != 0) {
            for (InetAddress inetAddress : GeneralUtils.shuffled(Arrays.asList(allAddresses))) {
                if (taskRunner.hasResult()) {
                    return true;
                }
                HostPort hostPort2 = new HostPort(inetAddress, hostPort.port);
                // The first resolved address that is new and accepted by the pool gets the probe,
                // at most one per call, so a host with many addresses contributes one; the task
                // receives the pool, not the address.
                if (!this.triedAddresses.contains(hostPort2) && addressFilter.addAddress(hostPort2)) {
                    this.triedAddresses.add(hostPort2);
                    taskRunner.submit(new UdpProbeTask(this.config, taskRunner, addressFilter));
                    break;
                }
            }
            // The host itself is marked tried even when every resolved address was already used or
            // rejected by the pool.
            this.triedAddresses.add(hostPort);
            return false;
        }
        return false;
    }

    private void tryFallbackAddresses(TaskRunner taskRunner, AddressPool addressFilter) {
        LinkedHashSet<HostPort> loadAddresses = loadAddresses(this.config.context);
        loadAddresses.removeAll(this.triedAddresses);
        List<HostPort> shuffled = GeneralUtils.shuffled(loadAddresses);
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + shuffled);
        for (HostPort hostPort : shuffled) {
            if (tryAddress(hostPort, taskRunner, addressFilter)) {
                return;
            }
        }
        // Last resort: addresses fetched with the tertiary id within 10000 ms.
        LinkedHashSet<HostPort> fetched = AddressFetcher.getInstance().fetchAddresses(SdkConfig.getTertiaryId(), 10000L);
        // If the fetch returns null, the cleared list leaves the following loop empty.
        shuffled.clear();
        if (fetched != null) {
            fetched.removeAll(this.triedAddresses);
            shuffled = GeneralUtils.shuffled(fetched);
        }
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + shuffled);
        for (HostPort hostPort2 : shuffled) {
            if (tryAddress(hostPort2, taskRunner, addressFilter)) {
                return;
            }
        }
    }

    public ReportPolicy connect() {
        AddressPool addressPool = new AddressPool();
        TaskRunner taskRunner = new TaskRunner(5, 2000, null, f07f15_2.ff0157(""));
        tryAddresses(taskRunner, addressPool);
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        // Any result of another type counts as failure and starts the fallback round on the same
        // runner and pool.
        Object result = taskRunner.getResult(60000L);
        if (result instanceof ReportPolicy) {
            return (ReportPolicy) result;
        }
        tryFallbackAddresses(taskRunner, addressPool);
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        Object result2 = taskRunner.getResult(60000L);
        // Returns null when neither round produced a ReportPolicy.
        taskRunner.shutdown(false);
        if (result2 instanceof ReportPolicy) {
            return (ReportPolicy) result2;
        }
        return null;
    }

    @Override // java.util.concurrent.Callable
    public Object call() {
        return connect();
    }
}

/*
 * Opens a connection by submitting connect tasks to resolved endpoints and returning the first
 * AbstractConnection posted to the shared TaskRunner. connect sets a 12 s deadline, may try the
 * stored address list before asking the reporter for a policy, and spends that deadline on the
 * policy's cells when there are any. It then always runs the fallback chain of stored single
 * addresses, ports on the primary host and fetched addresses, followed by one 60 s wait.
 * tryAddress is the single entry point for every candidate: it checks the listener's stopped flag,
 * resolves the host, admits one address to the AddressPool and submits a ConnectTask. What the
 * runner finally holds decides the outcome: a connection is returned, an Exception is thrown, and
 * anything else becomes CodedException(1).
 */
package cn.jiguang.connect;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.config5.SdkConfig;
import cn.jiguang.socket.AbstractConnection;
import cn.jiguang.connectivity.DnsResolver;
import cn.jiguang.dispatch.CodedException;
import cn.jiguang.fetcher.AddressFetcher;
import cn.jiguang.log3.Logger2;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.util2.NetworkUtils;

import f07f15.f07f15.ff0157.f07f15_2;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SocketConnector {
    /**
     * Set by each connect call; tryAddress reads its stopped flag and every ConnectTask receives
     * it, so connect must run before any try method.
     */
    private ConnectService listener;
    private LocationReporter config;
    /**
     * Created once per instance and shut down at the end of connect.
     */
    private TaskRunner responseWaiter = new TaskRunner(5, 2000, null, f07f15_2.ff0157(""));
    /**
     * Replaced by connect and cleared by tryAddressesUntil before each policy round.
     */
    private AddressPool addressFilter = new AddressPool();
    /**
     * Never cleared: host entries and resolved pairs stay excluded for the instance's lifetime,
     * and tryAddressesUntil also reads it to find the hosts tried in a round.
     */
    private LinkedHashSet<HostPort> triedAddresses = new LinkedHashSet<>();
    /**
     * Non-null after the first probe, which stops tryAddressesUntil from starting another and so
     * limits the recursion to one nested round.
     */
    private UdpProbeTask probeTask;

    public SocketConnector(LocationReporter reporter) {
        this.config = reporter;
    }

    private void tryAddresses(LinkedHashSet<HostPort> triedAddresses) {
        // Removes already-tried entries from the caller's set in place.
        triedAddresses.removeAll(this.triedAddresses);
        if (!triedAddresses.isEmpty()) {
            Set<HostPort> select = AddressSelector.select(this.config.context, triedAddresses, 0L);
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + select);
            for (HostPort hostPort : select) {
                if (tryAddress(hostPort)) {
                    return;
                }
            }
        }
    }

    private void tryAddressesUntil(LinkedHashSet<HostPort> triedAddresses, long deadline) {
        // Reset so that this round's cells start with an empty pool and no tasks still queued from
        // earlier submissions.
        this.addressFilter.clear();
        this.responseWaiter.clearQueue();
        triedAddresses.removeAll(this.triedAddresses);
        Set<HostPort> select = AddressSelector.select(this.config.context, triedAddresses, System.currentTimeMillis());
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + select);
        if (!select.isEmpty()) {
            Iterator<HostPort> it2 = select.iterator();
            while (true) {
                // Stops at the uptime deadline or as soon as tryAddress reports a result or a
                // stop; the emptiness check above keeps the first next() from failing.
                if (!(SystemClock.uptimeMillis() >= deadline) && !tryAddress(it2.next())) {
                    if (!it2.hasNext()) {
                        break;
                    }
                } else {
                    return;
                }
            }
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            // Remaining wait time: with the deadline at start+12000 and 9000 ms already used, the
            // wait is 3000 ms.
            long uptimeMillis2 = deadline - SystemClock.uptimeMillis();
            if (uptimeMillis2 <= 0) {
                return;
            }
            Object result = this.responseWaiter.getResult(uptimeMillis2);
            // Only a missing result leads to a probe; any posted result ends the round.
            if (result == null) {
                if (this.probeTask != null) {
                    return;
                }
                // hosts already tried in this round, excluded from the probe
                HashSet<String> hashSet = new HashSet<>();
                Iterator<HostPort> it3 = select.iterator();
                while (it3.hasNext()) {
                    HostPort next = it3.next();
                    if (this.triedAddresses.contains(next)) {
                        hashSet.add(next.host);
                    }
                }
                // Flags 0 and 1 select the flag-true stored address; any other value selects the
                // flag-false one.
                int queryFlags = this.config.queryFlags();
                boolean z = true;
                if (queryFlags != 1 && queryFlags != 0) {
                    z = false;
                }
                HostPort parse = HostPort.parse(PreferenceStore.getValue(this.config.context, ConfigItem.stringSyncedByFlag(z)));
                if (parse != null) {
                    // Resolved without the reporter's isSupported option, and only the first
                    // address is used.
                    InetAddress[] allAddresses = DnsResolver.getInstance().getAllAddresses(this.config.context, parse.host, 3000L, false);
                    if (allAddresses != null && allAddresses.length > 0) {
                        parse.resolvedAddress = allAddresses[0];
                        long uptimeMillis3 = deadline - SystemClock.uptimeMillis();
                        // Under 10 ms left skips the probe; for example, a deadline of 12000
                        // reached at 11995 leaves 5.
                        if (uptimeMillis3 < 10) {
                            return;
                        }
                        // Assigned before the hand-off, so even a failed or timed-out probe blocks
                        // further probes.
                        this.probeTask = new UdpProbeTask(this.config, parse, hashSet);
                        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + parse + f07f15_2.ff0157("") + hashSet);
                        FutureTask futureTask = new FutureTask(this.probeTask);
                        try {
                            // The future is handed to onEvent with code 11 and then waited on for
                            // the remaining time.
                            JCoreManager.onEvent(null, null, 11, f07f15_2.ff0157(""), null, futureTask);
                            ReportPolicy reportPolicy = (ReportPolicy) futureTask.get(uptimeMillis3, TimeUnit.MILLISECONDS);
                            LinkedHashSet<HostPort> blockedCells = reportPolicy != null ? reportPolicy.blockedCells : null;
                            // New cells from the probe restart this method with the same deadline,
                            // after their location is recorded as connect does.
                            if (blockedCells != null && !blockedCells.isEmpty()) {
                                this.config.addRecord(reportPolicy.lastLocation);
                                tryAddressesUntil(blockedCells, deadline);
                            }
                        } catch (Throwable th) {
                            Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157("") + th);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when isIpChanged is false and isWithinWindow is false for the stored long
     * with a 180000 ms window; every other case gives false.
     */
    private boolean shouldReconnect() {
        boolean z;
        String networkTypeName = NetworkUtils.getNetworkTypeName(this.config.context);
        boolean isIpChanged = isIpChanged(this.config.context, networkTypeName);
        long longValue = PreferenceStore.getValue(this.config.context, ConfigItem.longZeroDefault()).longValue();
        if (isIpChanged || GeneralUtils.isWithinWindow(longValue, 180000L)) {
            z = true;
        } else {
            z = false;
        }
        return !z;
    }

    /**
     * Compares the current network type name with a stored string, ignoring case; an empty name
     * counts as changed.
     */
    private static boolean isIpChanged(Context context, String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        String value = PreferenceStore.getValue(context, ConfigItem.stringWithPrefixAltThree());
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + str + f07f15_2.ff0157("") + value);
        return !str.equalsIgnoreCase(value);
    }

    private boolean tryAddress(HostPort hostPort) {
        CodedException codedException;
        // A stopped listener posts CodedException(-991) as the result, which ends every caller
        // loop and makes connect throw it.
        if (this.listener.stopped) {
            codedException = new CodedException(-991, null);
            this.responseWaiter.setResult(codedException);
            return true;
        }
        if (this.responseWaiter.hasResult()) {
            return true;
        }
        if (hostPort == null || !hostPort.isValid() || this.triedAddresses.contains(hostPort)) {
            return false;
        }
        // Bounded to 3000 ms; a host with no addresses is not marked tried.
        InetAddress[] allAddresses = DnsResolver.getInstance().getAllAddresses(this.config.context, hostPort.host, 3000L, this.config.isSupported());
        if (allAddresses != null && allAddresses.length != 0) {
            for (InetAddress inetAddress : GeneralUtils.shuffled(Arrays.asList(allAddresses))) {
                if (this.listener.stopped) {
                    codedException = new CodedException(-991, null);
                    this.responseWaiter.setResult(codedException);
                    return true;
                }
                if (this.responseWaiter.hasResult()) {
                    return true;
                }
                HostPort hostPort2 = new HostPort(inetAddress, hostPort.port);
                // One ConnectTask per call, for the first new address the pool accepts; the task
                // gets the runner, pool and listener, not the address.
                if (!this.triedAddresses.contains(hostPort2) && this.addressFilter.addAddress(hostPort2)) {
                    this.triedAddresses.add(hostPort2);
                    this.responseWaiter.submit(new ConnectTask(this.config, this.responseWaiter, this.addressFilter, this.listener));
                    break;
                }
            }
            // The host is marked tried even if all its addresses were skipped.
            this.triedAddresses.add(hostPort);
        }
        // False even after a submission, so callers keep fanning out to further hosts.
        return false;
    }

    private void tryFallbackAddresses() {
        // Chain order is the stored flag-true address, then the flag-false one, then primary-host
        // ports, then fetched addresses; each later step runs only when the earlier ones report no
        // result.
        HostPort parse = HostPort.parse(PreferenceStore.getValue(this.config.context, ConfigItem.stringSyncedByFlagAlt(true)));
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + parse);
        if (!tryAddress(parse)) {
            HostPort parse2 = HostPort.parse(PreferenceStore.getValue(this.config.context, ConfigItem.stringSyncedByFlagAlt(false)));
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + parse2);
            if (!tryAddress(parse2)) {
                LinkedHashSet<HostPort> resolveGatewayAddresses = resolveGatewayAddresses();
                if (resolveGatewayAddresses != null) {
                    resolveGatewayAddresses.removeAll(this.triedAddresses);
                }
                List<HostPort> shuffled = GeneralUtils.shuffled(resolveGatewayAddresses);
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + shuffled);
                for (HostPort gatewayAddress : shuffled) {
                    if (tryAddress(gatewayAddress)) {
                        return;
                    }
                }
                LinkedHashSet<HostPort> fetched = AddressFetcher.getInstance().fetchAddresses(SdkConfig.getSecondaryId(this.config.context), 10000L);
                // A null fetch leaves the loop over the cleared list empty.
                shuffled.clear();
                if (fetched != null) {
                    fetched.removeAll(this.triedAddresses);
                    shuffled = GeneralUtils.shuffled(fetched);
                }
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + shuffled);
                for (HostPort hostPort : shuffled) {
                    if (tryAddress(hostPort)) {
                        return;
                    }
                }
            }
        }
    }

    // Builds the candidate ports on the first resolved address of the primary host.
    private LinkedHashSet<HostPort> resolveGatewayAddresses() {
        InetAddress inetAddress;
        try {
            String primaryId = SdkConfig.getPrimaryId(this.config.context);
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + primaryId);
            // No primary id, or no resolved address, gives null.
            if (TextUtils.isEmpty(primaryId)) {
                return null;
            }
            InetAddress[] allAddresses = DnsResolver.getInstance().getAllAddresses(this.config.context, primaryId, 3000L, this.config.isSupported());
            if (allAddresses == null || allAddresses.length == 0) {
                return null;
            }
            List<InetAddress> shuffled = GeneralUtils.shuffled(Arrays.asList(allAddresses));
            if (shuffled == null || shuffled.isEmpty()) {
                inetAddress = null;
            } else {
                inetAddress = shuffled.get(0);
            }
            String hostAddress = inetAddress.getHostAddress();
            LinkedHashSet<HostPort> linkedHashSet = new LinkedHashSet<>();
            // Nine ports on the same literal address: 7000 and 7002 through 7009.
            linkedHashSet.add(new HostPort(hostAddress, 7000));
            linkedHashSet.add(new HostPort(hostAddress, 7002));
            linkedHashSet.add(new HostPort(hostAddress, 7003));
            linkedHashSet.add(new HostPort(hostAddress, 7004));
            linkedHashSet.add(new HostPort(hostAddress, 7005));
            linkedHashSet.add(new HostPort(hostAddress, 7006));
            linkedHashSet.add(new HostPort(hostAddress, 7007));
            linkedHashSet.add(new HostPort(hostAddress, 7008));
            linkedHashSet.add(new HostPort(hostAddress, 7009));
            return linkedHashSet;
        } catch (Throwable th) {
            return null;
        }
    }

    public AbstractConnection connect(ConnectService connectService) throws Exception {
        boolean z;
        this.listener = connectService;
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        this.addressFilter = new AddressPool();
        // Deadline for the policy rounds, in uptime milliseconds, 12000 after entry.
        long uptimeMillis = SystemClock.uptimeMillis() + 12000;
        LinkedHashSet<HostPort> parseList = HostPort.parseList(PreferenceStore.getValue(this.config.context, ConfigItem.stringSyncedDefault()));
        if (parseList == null || parseList.isEmpty()) {
            z = false;
        } else {
            z = true;
        }
        // With a stored list and shouldReconnect true, the list is tried before the policy fetch;
        // otherwise it is held back until the policy turns out to have no cells.
        boolean shouldReconnect = shouldReconnect();
        if (z && shouldReconnect) {
            tryAddresses(parseList);
        }
        // Waits up to 12000 ms for a policy; non-empty blockedCells take precedence over the
        // stored list.
        ReportPolicy fetchPolicy = this.config.fetchPolicy(12000L);
        LinkedHashSet<HostPort> linkedHashSet = fetchPolicy != null ? fetchPolicy.blockedCells : null;
        if (linkedHashSet == null || linkedHashSet.isEmpty()) {
            if (z && !shouldReconnect) {
                tryAddresses(parseList);
            }
        } else {
            this.config.addRecord(fetchPolicy.lastLocation);
            tryAddressesUntil(linkedHashSet, uptimeMillis);
        }
        // Always runs; if a result is already present, each tryAddress returns at once.
        tryFallbackAddresses();
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        // Final wait of up to 60000 ms, after which the runner is shut down.
        Object result = this.responseWaiter.getResult(60000L);
        this.responseWaiter.shutdown(false);
        if (result instanceof AbstractConnection) {
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return (AbstractConnection) result;
        } else if (result instanceof Exception) {
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + result);
            throw ((Exception) result);
        } else {
            Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157("") + result);
            throw new CodedException(1, null);
        }
    }
}

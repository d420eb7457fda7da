/*
 * Hands out connection addresses one at a time from two insertion-ordered pools, one for IPv4 and
 * one for IPv6, and removes each address as it is returned. A caller fills the pools with
 * addAddress, then calls nextAddress with a mode that sets the preferred family and whether the
 * other family may be used. Each address that nextAddress returns is added to a family history.
 * pickAddress reads that history so the same family is not taken three times in a row while the
 * other pool still has entries.
 */
package cn.jiguang.connect;

import protect.strings.codec.StringDecoder;

import cn.jiguang.log3.Logger2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 维护 IPv4/IPv6 地址池
 */
public class AddressPool {

    private LinkedHashSet<HostPort> ipv4Addresses = new LinkedHashSet<>();
    private LinkedHashSet<HostPort> ipv6Addresses = new LinkedHashSet<>();

    /**
     * Records the family of each address returned so far, true for IPv6. clear() leaves it
     * untouched, so the history carries across refills.
     */
    private List<Boolean> recentFamilies = new ArrayList<>();

    private HostPort pickAddress(boolean preferIpv6, boolean skipFallback) {
        LinkedHashSet<HostPort> primary = preferIpv6 ? ipv6Addresses : ipv4Addresses;
        LinkedHashSet<HostPort> reserve = skipFallback ? null :
                (preferIpv6 ? ipv4Addresses : ipv6Addresses);

        // switch to the other family when the preferred one is exhausted or was used twice in a row
        if (reserve != null && !reserve.isEmpty() && (primary == null || primary.isEmpty() || isLastTwoSame(preferIpv6))) {
            return pollFirst(reserve);
        }
        return pollFirst(primary);
    }

    /**
     * Removes and returns the oldest entry, or null for a null or empty collection, so each
     * address is handed out at most once until it is added again.
     */
    private static <T> T pollFirst(Collection<T> collection) {
        T first = null;
        if (collection != null && !collection.isEmpty()) {
            Iterator<T> iterator = collection.iterator();
            if (iterator.hasNext()) {
                first = iterator.next();
                collection.remove(first);
            }
        }
        return first;
    }

    private boolean isLastTwoSame(boolean isIpv6) {
        if (recentFamilies.size() < 2) {
            return false;
        }
        for (int i = recentFamilies.size() - 1; i >= recentFamilies.size() - 2; i--) {
            if (recentFamilies.get(i) != isIpv6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Modes: 0 is IPv4 first then IPv6, 1 is IPv4 only, 2 is IPv6 only and 3 is IPv6 first then
     * IPv4. Any other value returns null and adds nothing to the history.
     */
    public HostPort nextAddress(int type) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + ipv4Addresses + StringDecoder.decode("") + ipv6Addresses);
        HostPort next;
        switch (type) {
            case 0:
                next = pickAddress(false, false);
                break;
            case 1:
                next = pickAddress(false, true);
                break;
            case 2:
                next = pickAddress(true, true);
                break;
            case 3:
                next = pickAddress(true, false);
                break;
            default:
                next = null;
                break;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + next);
        if (next != null) {
            if (next.resolvedAddress instanceof Inet4Address) {
                recentFamilies.add(false);
            } else if (next.resolvedAddress instanceof Inet6Address) {
                recentFamilies.add(true);
            }
        }
        return next;
    }

    public void clear() {
        try {
            ipv4Addresses.clear();
            ipv6Addresses.clear();
        } catch (Throwable e) {
        }
    }

    /**
     * Only entries with a resolvedAddress are accepted, such as those built from an InetAddress.
     * An entry whose host and port are already pooled gives false.
     */
    public boolean addAddress(HostPort hostport) {
        boolean ret = false;
        if (hostport != null && hostport.isValid()) {
            if (hostport.resolvedAddress instanceof Inet4Address) {
                ret = ipv4Addresses.add(hostport);
            } else if (hostport.resolvedAddress instanceof Inet6Address) {
                ret = ipv6Addresses.add(hostport);
            }
        }
        return ret;
    }
}

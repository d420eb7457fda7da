/*
 * Holds a host string and port with an optional resolved InetAddress, which is not serialized, and
 * converts them to and from text. parse and toString handle one address, while join and parseList
 * handle lists split by a separate delimiter string. fromMap and parseList keep only entries that
 * pass isValid. Equality and hashing use host and port only.
 */
package cn.jiguang.connect;

import android.text.TextUtils;

import protect.strings.codec.StringDecoder;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class HostPort implements Serializable {
    public String host;
    public int port;

    public transient InetAddress resolvedAddress;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The host becomes the literal IP text and resolvedAddress is set, which
     * AddressPool.addAddress requires before it accepts an entry.
     */
    public HostPort(InetAddress addr, int port) {
        this.host = addr.getHostAddress();
        this.port = port;
        this.resolvedAddress = addr;
    }

    public static HostPort parse(String data) {
        if (TextUtils.isEmpty(data)) return null;
        // The port is taken after the last separator, so any earlier separators stay in the host.
        int tok = data.lastIndexOf(StringDecoder.decode("XQ=="));
        if (tok < 0) return null;
        try {
            // Integer.decode accepts hex and octal forms: 0x50 gives 80 and 010 gives 8, while 08
            // throws and parse returns null.
            int port = Integer.decode(data.substring(tok + 1));
            String host;
            // Text that begins with the separator gives an empty host, which isValid later
            // rejects.
            if (tok == 0) {
                host = "";
            } else {
                // When the text starts with the prefix string that toString adds, its first
                // character is skipped. A ']' right before the separator is also cut off.
                int skip = data.startsWith(StringDecoder.decode("PA==")) ? 1 : 0;
                int len = (data.charAt(tok - 1) == ']') ? tok - 1 : tok;
                host = data.substring(skip, (len));
            }
            return new HostPort(host, port);
        } catch (Exception e) {
            return null;
        }
    }

    public static String join(LinkedHashSet<HostPort> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (HostPort addr : addresses) {
                sb.append(addr.toString())
                        .append(StringDecoder.decode("Sw=="));
            }
            // Drops the last character, which ends the delimiter appended after the final address.
            // A null or empty set gives null rather than an empty string.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return null;
    }

    public static LinkedHashSet<HostPort> fromMap(LinkedHashMap<String, Integer> map) {
        LinkedHashSet<HostPort> result = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            HostPort address = new HostPort(entry.getKey(), entry.getValue());
            if (address.isValid()) result.add(address);
        }
        return result;
    }

    public static boolean isValidHostPort(String host, int port) {
        return !TextUtils.isEmpty(host) && port > 0 && port <= 65535;
    }

    public static LinkedHashSet<HostPort> parseList(String list) {
        LinkedHashSet<HostPort> result = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(list)) {
            // String.split treats the delimiter as a regular expression. Unparsable or invalid
            // pieces are skipped, and repeats collapse in the set.
            String[] addresses = list.split(StringDecoder.decode("Sw=="));
            for (String addr : addresses) {
                HostPort address = parse(addr);
                if (address != null && address.isValid()) result.add(address);
            }
        }
        return result;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(host) && port > 0 && port <= 65535;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // HostPort.
        if (o == null || getClass() != o.getClass()) return false;

        HostPort address = (HostPort) o;
        return port == address.port && (host != null ? host.equals(address.host) : address.host == null);

    }

    @Override
    public int hashCode() {
        int result = host != null ? host.hashCode() : 0;
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString() {
        return host.contains(StringDecoder.decode("XQ==")) ? (StringDecoder.decode("PA==") + host + StringDecoder.decode("Ol8=") + port)
                : (host + StringDecoder.decode("XQ==") + port);
    }
}

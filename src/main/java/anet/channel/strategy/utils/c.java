package anet.channel.strategy.utils;

import java.util.regex.Pattern;

/**
 * Address checks: a IPv4 literal, b IPv6 literal, c valid host name.
 */
public class c {
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:]+(%\\w+)?$");
    private static final Pattern HOST = Pattern.compile("^[a-zA-Z0-9]([a-zA-Z0-9-]{0,62})(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,62}))*$");

    public static boolean a(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    public static boolean b(String s) {
        return s != null && s.indexOf(':') >= 0 && s.length() > 2 && IPV6.matcher(s).matches();
    }

    public static boolean c(String s) {
        return s != null && s.length() <= 253 && HOST.matcher(s).matches();
    }
}

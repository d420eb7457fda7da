/*
 * Parses a string into scheme, host, port, path and full text, accepting only http and https with
 * a host, and returns null otherwise. The scheme may later be switched from https to http once,
 * and any lock stops later switches.
 */
package anet.channel.util;

import java.net.URL;

/**
 * A parsed http(s) URL whose scheme can be locked or downgraded.
 */
public class HttpUrl {
    private String scheme;
    private String host;
    private int port;
    private String path;
    private String url;
    private boolean schemeLocked;

    private HttpUrl() {
    }

    public static HttpUrl parse(String s) {
        if (s == null) return null;
        try {
            URL u = new URL(s.trim());
            String scheme = u.getProtocol();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            if (u.getHost() == null || u.getHost().isEmpty()) return null;
            HttpUrl h = new HttpUrl();
            h.scheme = scheme.toLowerCase();
            h.host = u.getHost();
            // URL.getPort gives -1 when the string names no port.
            h.port = u.getPort();
            h.path = u.getPath();
            h.url = u.toString();
            return h;
        } catch (Exception e) {
            return null;
        }
    }

    public String scheme() { return scheme; }
    public String host() { return host; }
    public String path() { return path; }
    public int getPort() { return port; }
    public String urlString() { return url; }

    /** The URL without query and fragment. */
    public String simpleUrlString() {
        int i = url.indexOf('?');
        int j = url.indexOf('#');
        int end = i < 0 ? j : (j < 0 ? i : Math.min(i, j));
        return end < 0 ? url : url.substring(0, end);
    }

    public boolean containsNonDefaultPort() {
        return port != -1 && port != ("https".equals(scheme) ? 443 : 80);
    }

    public void lockScheme() {
        schemeLocked = true;
    }

    public void downgradeSchemeAndLock() {
        if (!schemeLocked && "https".equals(scheme)) {
            scheme = "http";
            url = "http" + url.substring(5);
        }
        schemeLocked = true;
    }

    @Override
    public String toString() {
        return url;
    }
}

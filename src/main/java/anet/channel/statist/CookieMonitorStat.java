/*
 * Holds, for one URL, the missing cookie's name and text, a setCookie text and a missType code;
 * toString shows only the URL, name and type.
 */
package anet.channel.statist;

/**
 * A monitored cookie that a request's cookie header lacked.
 */
public class CookieMonitorStat {
    public final String url;
    public String cookieName;
    public String cookieText;
    public String setCookie;
    public int missType;

    public CookieMonitorStat(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "CookieMonitorStat{url=" + url + ", cookieName=" + cookieName + ", missType=" + missType + "}";
    }
}

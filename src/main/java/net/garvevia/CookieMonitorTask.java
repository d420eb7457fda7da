/*
 * On the cookie monitor pool, checks whether a cookie string returned by CookieHelper.getCookie
 * lacks the cookie named in the shared CookieInfo. When it does, it commits a CookieMonitorStat
 * carrying that cookie's stored text and header.
 */
package net.garvevia;

import android.text.TextUtils;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.statist.CookieMonitorStat;
import anet.channel.util.ALog;
import anet.channel.util.HttpUrl;

import core.util.strings.StringDecoder;

import java.net.HttpCookie;

/**
 * Cookie监控任务
 *
 */
public final class CookieMonitorTask implements Runnable {
    public final String url;
    public final String cookieValue;

    public CookieMonitorTask(String url, String cookieValue) {
        this.url = url;
        this.cookieValue = cookieValue;
    }

    public void run() {
        if (CookieHelper.getCookieInfo() == null) {
            return;
        }
        try {
            // A miss counts only when a name is known, the stored domain matches the URL's host,
            // the returned string is non-empty, and it does not contain the name followed by the
            // decoded string.
            if (!TextUtils.isEmpty(CookieHelper.getCookieInfo().name) && HttpCookie.domainMatches(CookieHelper.getCookieInfo().domain, HttpUrl.parse(url).host()) && !TextUtils.isEmpty(cookieValue) && !cookieValue.contains(CookieHelper.getCookieInfo().name + StringDecoder.decode(""))) {
                CookieMonitorStat cookieMonitorStat = new CookieMonitorStat(url);
                cookieMonitorStat.cookieName = CookieHelper.getCookieInfo().name;
                cookieMonitorStat.cookieText = CookieHelper.getCookieInfo().cookieText;
                cookieMonitorStat.setCookie = CookieHelper.getCookieInfo().setCookieHeader;
                cookieMonitorStat.missType = 1;
                AppMonitor.getInstance().commitStat(cookieMonitorStat);
            }
        } catch (Exception e) {
            // Exceptions from parsing the URL or matching the domain are logged and no stat is
            // sent.
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }
}

/*
 * Parses one cookie header value with HttpCookie. If a cookie in it has the name held by the
 * shared CookieInfo, its text and domain and the raw header are copied into CookieInfo and saved.
 */
package net.garvevia;

import anet.channel.util.ALog;

import core.util.strings.StringDecoder;

import java.net.HttpCookie;

/**
 * Cookie解析任务
 *
 */
public final class CookieParseTask implements Runnable {
    public final String setCookieHeader;

    public CookieParseTask(String setCookieHeader) {
        this.setCookieHeader = setCookieHeader;
    }

    public void run() {
        if (CookieHelper.getCookieInfo() == null) {
            return;
        }
        try {
            for (HttpCookie cookie : HttpCookie.parse(setCookieHeader)) {
                // Only the first cookie with a matching name is applied; the break stops later
                // ones from overwriting it.
                if (cookie.getName().equals(CookieHelper.getCookieInfo().name)) {
                    CookieHelper.getCookieInfo().cookieText = cookie.toString();
                    CookieHelper.getCookieInfo().domain = cookie.getDomain();
                    CookieHelper.getCookieInfo().setCookieHeader = setCookieHeader;
                    CookieHelper.getCookieInfo().save();
                    break;
                }
            }
        } catch (Exception e) {
            // HttpCookie.parse throws on a malformed or null header, and that error is logged
            // here.
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }
}

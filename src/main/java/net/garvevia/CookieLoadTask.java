/*
 * Runs on the cookie monitor pool after init. When a stored value exists, it passes that value as
 * the name for a new CookieInfo and publishes it.
 */
package net.garvevia;

import android.text.TextUtils;

import anet.channel.util.ALog;

import core.util.strings.StringDecoder;

/**
 * Cookie加载任务
 *
 */
public final class CookieLoadTask implements Runnable {
    public void run() {
        try {
            if (!TextUtils.isEmpty(CookieHelper.getStoredCookie())) {
                CookieHelper.setCookieInfo(new CookieHelper.CookieInfo(CookieHelper.getStoredCookie()));
            }
        } catch (Exception e) {
            ALog.e(StringDecoder.decode(""), "", null, e);
        }
    }
}

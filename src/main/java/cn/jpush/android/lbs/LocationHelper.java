/*
 * Picks the newest last-known position among three location providers. A query runs only after
 * permission, background-location and cache checks pass, plus an optional 30-second throttle.
 * getLastLocation calls isLocationAvailable before querying. The static lastQueryTime is shared by
 * all callers and is updated only when a query goes ahead. Null is returned whenever a gate fails.
 */
package cn.jpush.android.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.util.AppUtils;

import guard.guard.strings.StringDecoder;

public class LocationHelper {

    /**
     * Wall-clock millis of the last query that passed every gate; it starts at 0, so the first
     * throttled call passes.
     */
    private static long lastQueryTime;

    @SuppressLint("MissingPermission")
    public static Location getLastLocation(Context context, LocationManager locationManager, boolean checkTime) {
        // With checkTime false the throttle is skipped. Example: last query at 100000 and now
        // 125000 gives 25000 < 30000, so the call returns null without querying.
        boolean timeCheck = !checkTime || System.currentTimeMillis() - lastQueryTime >= 30000;
        if (null != locationManager && isLocationAvailable(context, locationManager) && timeCheck) {

            // The timestamp is set before querying, so even if all three providers return null, a
            // throttled call within 30 seconds still gets null.
            lastQueryTime = System.currentTimeMillis();

            Location firstLocation = locationManager.getLastKnownLocation(StringDecoder.decode(""));
            Location secondLocation = locationManager.getLastKnownLocation(StringDecoder.decode(""));
            Location
                   thirdLocation = locationManager.getLastKnownLocation(StringDecoder.decode(""));

            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + firstLocation);
            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + secondLocation);
            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + thirdLocation);

            // A missing fix counts as time 0, so it loses to any real fix.
            long firstTime = null != firstLocation ? firstLocation.getTime() : 0;
            long secondTime = null != secondLocation ? secondLocation.getTime() : 0;
            long thirdTime = null != thirdLocation ? thirdLocation.getTime() : 0;

            // 返回时间最新的位置
            if (firstTime > secondTime) {
                if (firstTime > thirdTime) {
                    return firstLocation;
                }
            } else {
                if (secondTime > thirdTime) {
                    return secondLocation;
                }
            }
            return thirdLocation;
        } else {
            return null;
        }

    }


    /**
     * Checks run in order: permission, background location, cache readiness, then providers. The
     * first one that fails returns false.
     */
    public static boolean isLocationAvailable(Context context, LocationManager locationManager) {

        if (!AppUtils.hasPermission(context, StringDecoder.decode(""))) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        if (!JPushConstants.canGetLbsInBackGround(context)) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        if (!CacheUtils.isCacheReady(context)) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        if (null != locationManager) {
            try {
                // True if any of the three providers is enabled. Exceptions from isProviderEnabled
                // are logged and give false.
                return locationManager.isProviderEnabled(StringDecoder.decode(""))
                        || locationManager.isProviderEnabled(StringDecoder.decode(""))
                        || locationManager.isProviderEnabled(StringDecoder.decode(""));
            } catch (SecurityException e) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            } catch (IllegalArgumentException e) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            } catch (Throwable t) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }
        }
        return false;

    }

}

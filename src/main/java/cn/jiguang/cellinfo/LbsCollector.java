/*
 * A singleton that reads location and Wi-Fi data only when a permission check passes.
 * getLocationBundle scans every enabled location provider and keeps the newest last known fix.
 * getMacList copies BSSIDs from the latest Wi-Fi scan. Every failure is swallowed, so both methods
 * always return an object, possibly an empty one.
 */
package cn.jiguang.cellinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import encrypted.strings.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/** The device's last known position and the Wi-Fi access points around it, where permitted. */
@SuppressLint("MissingPermission")
public class LbsCollector {
    private static final LbsCollector instance = new LbsCollector();

    public static LbsCollector getInstance() {
        return instance;
    }

    private static boolean granted(Context context, String permission) {
        // checkCallingOrSelfPermission passes when either the app itself or the process calling in
        // over IPC holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Latitude and longitude of the newest last known fix; 200.0 (no value) when there is none. */
    public Bundle getLocationBundle(Context context) {
        Bundle bundle = new Bundle();
        try {
            // Either location permission is enough; with neither, the bundle is returned empty.
            if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                // getProviders(true) returns only enabled providers, so a disabled provider's
                // stale fix is never considered.
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    // The fix with the greatest timestamp wins; for example, a network fix from 10
                    // s ago is chosen over a GPS fix from 5 min ago.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
                // The two keys are decoded by StringDecoder; with no fix from any provider,
                // nothing is put in the bundle.
                if (best != null) {
                    bundle.putDouble(StringDecoder.decode(""), best.getLatitude());
                    bundle.putDouble(StringDecoder.decode(""), best.getLongitude());
                }
            }
        } catch (Throwable ignored) {
        }
        return bundle;
    }

    /** The BSSIDs of the last Wi-Fi scan, at most max of them. */
    public ArrayList<String> getMacList(Context context, int max) {
        ArrayList<String> macs = new ArrayList<>();
        try {
            if (granted(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                // WifiManager is taken from the application context, not from the given context.
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = wifi.getScanResults();
                // The BSSIDs keep the order of the scan results; a max of 0 or less gives an empty
                // list.
                for (int i = 0; results != null && i < results.size() && macs.size() < max; i++) {
                    macs.add(results.get(i).BSSID);
                }
            }
        } catch (Throwable ignored) {
        }
        return macs;
    }
}

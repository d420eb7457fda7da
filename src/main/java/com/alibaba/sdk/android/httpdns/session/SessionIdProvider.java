/*
 * Builds a 12-character random session id once, when the shared instance is first requested, and
 * keeps it for the life of the process. It also maps the code cached by NetworkTypeDetector to a
 * name, so that name is only current after the detector has been refreshed.
 */
package com.alibaba.sdk.android.httpdns.session;

import android.util.Log;

import com.alibaba.sdk.android.httpdns.network.NetworkTypeDetector;

import vendor.strings.decoder.StringDecoder;

import java.util.Random;

public class SessionIdProvider {
    private String sessionId;

    private SessionIdProvider() {
        try {
            StringDecoder.decode("");
            Random random = new Random();
            int length = 12;
            char[] chars = new char[length];
            // each character is picked at random from the decoded alphabet
            for (int i = 0; i < length; i++) {
                chars[i] = StringDecoder.decode("")
                        .charAt(random.nextInt(StringDecoder.decode("")
                        .length()));
            }
            // If any step above throws, the exception is only logged and sessionId stays null,
            // which getSessionId then returns.
            sessionId = new String(chars);
        } catch (Exception e) {
            Log.d(StringDecoder.decode(""), e.getMessage(), e);
        }
    }

    public static SessionIdProvider getInstance() {
        return InstanceHolder.getInstance();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNetworkName() {
        // Reads the cached code without refreshing, so it reflects the last refresh call, or 0 if
        // there has been none.
        int networkType = NetworkTypeDetector.getInstance().getNetworkType();
        String networkName;
        if (networkType == 0) {
            networkName = StringDecoder.decode("");
        } else if (networkType == 1) {
            networkName = StringDecoder.decode("");
        } else if (networkType == 2) {
            networkName = StringDecoder.decode("");
        } else if (networkType == 3) {
            networkName = StringDecoder.decode("");
        } else if (networkType == 4) {
            networkName = StringDecoder.decode("");
        } else if (networkType == 255) {
            networkName = StringDecoder.decode("");
        } else {
            // Any code other than 0 to 4 or 255 gets this fallback name.
            networkName = StringDecoder.decode("");
        }
        return networkName;
    }

    public static final class InstanceHolder {
        private static final SessionIdProvider instance = new SessionIdProvider();

        public static SessionIdProvider getInstance() {
            return instance;
        }
    }

}

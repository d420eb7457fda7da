/*
 * Forwards changes in network availability to JCoreManager.onEvent as event 80, carrying a boolean
 * flag in a Bundle: true when a network becomes available and false when it is lost. One shared
 * instance builds its NetworkRequest in the constructor, and register must be called with a
 * Context before any callbacks arrive. Each callback obtains the app context from
 * JConstants.getAppContext and only logs when that context is null. Every step sits inside a
 * catch-all handler, so errors are logged rather than thrown.
 */
package cn.jiguang.connectivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;

import codec.strings.decoder.StringDecoder;

@TargetApi(21)
public class NetworkChangeListener extends ConnectivityManager.NetworkCallback {

    private static volatile NetworkChangeListener instance;

    /**
     * Stays null if the builder threw; register then returns without registering anything.
     */
    private NetworkRequest request;

    private NetworkChangeListener() {
        try {
            // The request matches only networks with transport type 0 or 1, as passed to
            // addTransportType.
            request = new NetworkRequest.Builder()
                    .addTransportType(0)
                    .addTransportType(1)
                    .build();
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }

    public static NetworkChangeListener getInstance() {
        if (instance == null) {
            synchronized (NetworkChangeListener.class) {
                if (instance == null) {
                    instance = new NetworkChangeListener();
                }
            }
        }
        return instance;
    }

    /**
     * The system service is looked up by a decoded name and cast to ConnectivityManager; a null
     * context, request or manager, or any thrown error, leaves the callback unregistered.
     */
    public void register(Context context) {
        if (context == null || request == null) {
            return;
        }

        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(StringDecoder.decode(""));
            if (manager != null) {
                manager.registerNetworkCallback(request, this);
                Logger2.debug(
                        StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }

    @Override
    public void onAvailable(Network network) {
        try {
            String networkInfo = "";
            if (network != null) {
                networkInfo = network.toString();
            }
            Logger2.debug(
                    StringDecoder.decode(""),
                    StringDecoder.decode("")
                            + networkInfo);
            Context context = JConstants.getAppContext(null);
            if (context == null) {
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode(""));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(StringDecoder.decode(""), true);
            // Sends event 80 with an empty action string and the flag set to true; onLost sends
            // the same event with false, so the receiver can tell the two apart only by that flag.
            JCoreManager.onEvent(context, "", 80, null, bundle);
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }

    @Override
    public void onLost(Network network) {
        try {
            String networkInfo = "";
            if (network != null) {
                networkInfo = network.toString();
            }

            Logger2.warn2(
                    StringDecoder.decode(""),
                    StringDecoder.decode("") + networkInfo);
            Context context = JConstants.getAppContext(null);
            if (context == null) {
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode(""));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(StringDecoder.decode(""), false);
            JCoreManager.onEvent(context, "", 80, null, bundle);
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }
}

/*
 * Both checks go through activeNetwork, which gives null when App holds no context or no
 * ConnectivityManager is returned, so each check then answers false.
 */
package com.almedor.mer_owolk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager, through the application context kept by App, about the network.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        final Context context = App.getContext();
        if (context == null) {
            return null;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        final NetworkInfo info = activeNetwork();
        // True only when the active network is Wi-Fi; a connected mobile network as the active one
        // makes this false while isAvailable is true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

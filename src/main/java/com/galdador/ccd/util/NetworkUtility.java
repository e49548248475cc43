package com.galdador.ccd.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers questions about the network this device is on now.
 */
public class NetworkUtility {
    private final ConnectivityManager mConnectivityManager;

    public NetworkUtility(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkInfo getActiveNetworkInfo() {
        return mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isActiveNetworkConnected() {
        return isNetworkConnected();
    }

    /**
     * True when the active connection goes through the mobile network.
     */
    public boolean is3GConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the active network keeps the Internet behind a sign-in page (a captive portal).
     */
    public boolean isWalledGardenConnection() {
        if (mConnectivityManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Network network = mConnectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : mConnectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }
}

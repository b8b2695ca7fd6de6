/*
 * Reads the device's active network through ConnectivityManager. The constructor classifies the
 * current network once and keeps the result in instance fields. The static isNetworkConnected
 * check needs no instance and can be called on its own.
 */
package com.mivaro.cloud.push.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Manage Each Network Connection establishment.
 */
public class NetworkConnManager {
    private static final String TAG = "NetworkConnManager";
    private String mApn;
    private String mProxy;
    private String mPort;
    private String mNetType;
    private boolean mUseWap;

    public NetworkConnManager(Context context) {
        checkNetworkType(context);
    }

    private void checkNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and then no field is set.
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        if (networkinfo != null) {
            if ("wifi".equals(networkinfo.getTypeName().toLowerCase())) {
                mNetType = "wifi";
                mUseWap = false;
            } else {
                mNetType = mApn;
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        if (networkinfo != null) {
            // A network that is still connecting counts as connected, so callers may get true
            // before traffic can flow.
            return networkinfo.isConnectedOrConnecting();
        }
        return false;
    }
}

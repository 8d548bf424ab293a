/*
 * Static helpers that bind the whole process to a connected Wi-Fi network and release that
 * binding. Below API 21 both methods return true without doing anything. On API 21 and 22 they use
 * the static setProcessDefaultNetwork, and on API 23 and above the instance bindProcessToNetwork;
 * passing null unbinds. Failures are logged and reported as false rather than thrown.
 */
package com.melnonor.crpconnectapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public final class WifiUtils {
    private static final String TAG = "--------------> WifiUtils";

    /* Binds the process to the first connected Wifi network; true only if the binding succeeded. */
    public static boolean bindToWifi(Context context) {
        // Stays false when no connected Wi-Fi network is found, so an empty network list or only
        // mobile networks yield false.
        boolean res = false;
        // Used only for logging; it keeps the quotes the platform reports and stays empty if no
        // connection info is available.
        String ssid = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  {
            Log.w(TAG,"bindToWifi no need to bind, version < LOLLIPOP");
            return true;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (Network network : manager.getAllNetworks())
        {
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            Log.w(TAG,"Network: " + networkInfo);

            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (info != null)
                    ssid = info.getSSID();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    try {
                        Log.w(TAG,"bindToWifi setProcessDefaultNetwork network " + ssid);
                        // An IllegalStateException leaves res false, and the loop still stops at
                        // the break.
                        res = ConnectivityManager.setProcessDefaultNetwork(network);
                    } catch (IllegalStateException e)  {
                    }
                } else {
                    Log.w(TAG,"bindToWifi bindProcessToNetwork network " + ssid);
                    if (manager.bindProcessToNetwork(network)) {
                        res = true;
                    } else {
                        Log.e(TAG,"bindToWifi bindProcessToNetwork ERROR!");
                    }
                }
                // Only the first connected Wifi network is tried
                break;
            }
        }

        if (!res) Log.e(TAG,"bindToWifi return false");

        return res;
    }

    /* Reverts bindToWifi. */
    public static boolean unbindToWifi(Context context) {
        // Starts true so each branch only needs to lower it on failure.
        boolean res = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  {
            Log.w(TAG,"unbindToWifi no need to unbind, version < LOLLIPOP");
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Log.w(TAG,"unbindToWifi setProcessDefaultNetwork");
                // Passing null clears the process default network set by bindToWifi.
                res = ConnectivityManager.setProcessDefaultNetwork(null);
            } catch (IllegalStateException e) {
                res = false;
            }
        } else {
            Log.w(TAG,"unbindToWifi bindProcessToNetwork");
            if (!((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null)) {
                Log.e(TAG,"unbindToWifi bindProcessToNetwork ERROR!");
                res = false;
            }
        }

        if (!res) Log.e(TAG,"unbindToWifi return false");

        return res;
    }
}

/*
 * Qt-hosted activity that keeps the process bound to the Wi-Fi network while the connected SSID
 * starts with one of its prefixes, and releases the binding otherwise. A broadcast receiver
 * registered in onCreate sends Wi-Fi state changes to handleBindToLocalGwOnConnected or
 * unbindToWifiEmptyCurrSsid. Those two methods delegate to WifiUtils and track the bound SSID in
 * currSSID. Connect events that arrive while the activity is paused are deferred through
 * bindToLocalGwOnResume and replayed by onResume. Public methods also toggle the keep-screen-on
 * flag and report whether location providers are enabled.
 */
package com.melnonor.crpconnectapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.WindowManager;

import org.qtproject.qt5.android.bindings.QtActivity;

public class SetUpActivity extends QtActivity {
    private static final String TAG = "--------------> SetUpActivity";

    /**
     * SSIDs are matched against these prefixes with case-sensitive startsWith after quotes are
     * stripped, so "QBE_12" matches but "qbe_12" does not.
     */
    private static final String CAME_ESD_PREFIX = "CAME_ESD_";
    private static final String CAME_PVM_PREFIX = "CAME_PVM_";
    private static final String CAME_KEY_PREFIX = "CAME_KEY_";

    private static final String CAME_KEY_GW_PREFIX = "CAME_GW_";
    private static final String CAME_KEY_GWWIFI_PREFIX = "CAME_GWWIFI_";

    private static final String QBE_PREFIX = "QBE_";

    /**
     * Created only on API 21 and above, so it stays null on older versions and onDestroy must
     * check it before unregistering.
     */
    private BroadcastReceiver receiver;
    private ConnectivityManager manager;
    private WifiManager wifiManager;

    /* Current Wifi ssid to which the process is bounded.*/
    private String currSSID = "";
    /* Flag indicating if it's needed to bind to Wifi on app resume */
    private boolean bindToLocalGwOnResume = false;
    /**
     * Set in onPause and cleared in onResume; while true, connect events only raise
     * bindToLocalGwOnResume instead of binding.
     */
    private boolean activityPaused = false;



    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        activityPaused = false;

        // The flag is cleared here as well because handleBindToLocalGwOnConnected leaves it set
        // when the SSID already equals currSSID.
        if (bindToLocalGwOnResume) {
            handleBindToLocalGwOnConnected(this);
            bindToLocalGwOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        activityPaused = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // A failure to set the variable is only printed, so creation continues either way.
        try {
            Os.setenv("QT_ANDROID_ENABLE_WORKAROUND_TO_DISABLE_PREDICTIVE_TEXT", "1", true);
        } catch (ErrnoException exp) {
            exp.printStackTrace();
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            // On API 28 and above only the Wi-Fi state broadcast is registered, so disconnects are
            // detected solely through its DISCONNECTED branch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                        if (networkInfo.isConnected()) {
                            Log.w(TAG, "NETWORK_STATE_CHANGED_ACTION: Wifi is connected: " + networkInfo);
                            // While paused, the bind happens later in onResume, using the SSID
                            // connected at that time rather than the one in this event.
                            if (!activityPaused)
                                handleBindToLocalGwOnConnected(context);
                            else {
                                Log.w (TAG, "Activity is paused, handleBindToLocalGwOnConnected will be called when it resumes...");
                                bindToLocalGwOnResume = true;
                            }
                        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                            Log.w(TAG, "NETWORK_STATE_CHANGED_ACTION: Wifi is disconnected: " + networkInfo);
                            unbindToWifiEmptyCurrSsid(context);
                        }

                    } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                        // Only Wi-Fi losses trigger an unbind; changes on other network types are
                        // ignored.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected()) {
                            Log.w(TAG, "CONNECTIVITY_ACTION: Wifi is not connected: " + networkInfo);
                            unbindToWifiEmptyCurrSsid(context);
                        }
                    }
                }
            };

            registerReceiver(receiver, filter);
        }
    }

    /**
     * Quotes are stripped first, so the reported "QBE_7" including its double quotes becomes
     * QBE_7. currSSID changes only after a successful bind, so a failed bind leaves it unchanged
     * and the next connect event for that SSID tries again.
     */
    private void handleBindToLocalGwOnConnected(Context context) {

        // Get SSID of connected WiFi
        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        Log.w(TAG, "handleBindToLocalGwOnConnected: ssid = " + ssid + ", " + "currSSID = " + currSSID);

        // Avoid to bind again
        if (!ssid.equals(currSSID)) {
            // Bind only to CAME key, CAME gateway and QBE networks
            if (isCameKeySSID(ssid) || isCameKeyGwSSID(ssid) || isQbeSSID(ssid))
                bindToWifiAssignCurrSsid(context, ssid);
            else
                unbindToWifiEmptyCurrSsid(context);
        } else {
            Log.w(TAG, "handleBindToLocalGwOnConnected: network should be already bound, do nothing!");
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    private boolean isCameKeySSID(String ssid) {
        return ssid.startsWith(CAME_PVM_PREFIX) || ssid.startsWith(CAME_ESD_PREFIX) || ssid.startsWith(CAME_KEY_PREFIX);
    }

    private boolean isCameKeyGwSSID(String ssid) {
        return ssid.startsWith(CAME_KEY_GW_PREFIX) || ssid.startsWith(CAME_KEY_GWWIFI_PREFIX);
    }

    private boolean isQbeSSID(String ssid) {
        return ssid.startsWith(QBE_PREFIX);
    }

    /**
     * Clears the deferred flag so a pending resume does not repeat the bind; currSSID is recorded
     * only when WifiUtils reports success.
     */
    private void bindToWifiAssignCurrSsid(Context context, String ssid) {
        bindToLocalGwOnResume = false;
        // Bind to need Wifi
        if (WifiUtils.bindToWifi(context)) {
            // Set new Wifi connection ssid
            currSSID = ssid;
        }
    }

    /**
     * Emptying currSSID makes a later reconnect to the same SSID count as new, so it binds again.
     */
    private void unbindToWifiEmptyCurrSsid(Context context) {
        bindToLocalGwOnResume = false;
        // Reset prev bound ssid
        currSSID = "";
        // Unbind to Wifi
        WifiUtils.unbindToWifi(context);
    }

    /**
     * Both idle-timer methods change window flags through runOnUiThread, so they may be called
     * from any thread.
     */
    public void disableIdleTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG,"disableIdleTimer");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void enableIdleTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG,"enableIdleTimer");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = false;
        boolean networkProvider = false;

        // Each provider is queried in its own try, so an exception leaves only that provider
        // false; the result is true if either is enabled.
        try {
            gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception e) {}

        try {
            networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception e) {}

        Log.d(TAG,"isLocationEnabled: gpsProvider: " + gpsProvider);
        Log.d(TAG,"isLocationEnabled: networkProvider: " + networkProvider);

        return gpsProvider || networkProvider;
    }

    /**
     * Judged only by the platform version: true on API 28 and above.
     */
    public boolean locationNeededForWifiInfo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}

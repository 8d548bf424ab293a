/*
 * Drives SetUpActivity under Robolectric and checks, through the shadow ConnectivityManager, when
 * the process gets bound to a Wi-Fi network. Each test launches the activity through the package's
 * launch intent, then plays the host's side of Wi-Fi events. connect() installs an SSID and a
 * connected network and then broadcasts the state change, and send() idles the main looper so that
 * the activity's registered receiver has run before an assertion reads getBoundNetworkForProcess.
 * The tests cover which SSIDs bind, which states release the binding, the connectivity broadcast
 * below API 28, pause and resume, destroy, keep-screen-on and the location check.
 */
package com.melnonor.crpconnectapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetUpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * One Wi-Fi network with id 100 is reused by every connect() call, so assertions can compare
     * the bound network against this single instance.
     */
    private final Network wifi = ShadowNetwork.newInstance(100);

    private ActivityController<SetUpActivity> launch() {
        // Resolving the launcher intent and checking its class makes the test fail if the launcher
        // stops starting SetUpActivity; setup() then takes the activity through create, start and
        // resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.melnonor.crpconnectapp");
        assertEquals(SetUpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SetUpActivity.class, intent).setup();
    }

    private static NetworkInfo wifiInfo(NetworkInfo.State state) {
        // Maps a State onto the DetailedState of the same name, so CONNECTED gives CONNECTED.
        // Enum.valueOf throws for any State that has no such name.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /** The host's side of joining a Wi-Fi network: the network, its SSID, then the broadcast. */
    private void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The connected network is registered before the broadcast, so it already exists when the
        // receiver handles the event.
        shadowOf(connectivity).addNetwork(wifi, wifiInfo(NetworkInfo.State.CONNECTED));
        wifiState(NetworkInfo.State.CONNECTED);
    }

    private void wifiState(NetworkInfo.State state) {
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo(state)));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the queued broadcast before returning, so the next
        // assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromTheLauncherAndRegistersItsReceiver() {
        SetUpActivity activity = launch().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // Exactly one receiver must be registered after setup; destroyedActivityNoLongerBinds
        // expects it to be gone after destroy.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void bindsOnceToAPrefixedSsidOnly() {
        launch();
        // Lower-case qbe_1 leaves the process unbound, while QBE_1 binds, so the prefix match is
        // case-sensitive.
        connect("qbe_1");
        assertNull(connectivity.getBoundNetworkForProcess());
        connect("QBE_1");
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());

        // The binding is cleared outside the activity; the same SSID arriving again does not bind,
        // so the activity binds once per SSID rather than on every broadcast.
        connectivity.bindProcessToNetwork(null);
        connect("QBE_1");
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void anotherSsidReleasesTheBinding() {
        launch();
        connect("CAME_ESD_1");
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        // An SSID without a matching prefix releases the binding made for CAME_ESD_1.
        connect("HomeWifi");
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void onlyDisconnectedReleasesAndTheSameSsidBindsAgain() {
        launch();
        connect("CAME_GW_1");
        // A CONNECTING state keeps the binding and only DISCONNECTED releases it; afterwards the
        // same SSID binds again, so a disconnect resets the once-per-SSID rule.
        wifiState(NetworkInfo.State.CONNECTING);
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        wifiState(NetworkInfo.State.DISCONNECTED);
        assertNull(connectivity.getBoundNetworkForProcess());
        connect("CAME_GW_1");
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void belowApi28ConnectivityActionForWifiReleases() {
        // Sets SDK_INT to API 27 so the activity handles CONNECTIVITY_ACTION; the finally block
        // sets it back so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            launch();
            connect("CAME_KEY_1");
            // A mobile NetworkInfo in CONNECTIVITY_ACTION must leave the Wi-Fi binding in place;
            // only a disconnected TYPE_WIFI one releases it.
            NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, false);
            send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
            assertEquals(wifi, connectivity.getBoundNetworkForProcess());
            send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiInfo(NetworkInfo.State.DISCONNECTED)));
            assertNull(connectivity.getBoundNetworkForProcess());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void connectWhilePausedBindsOnResume() {
        // While the activity is paused the broadcast does not bind, and the pending connection is
        // applied once it resumes.
        ActivityController<SetUpActivity> controller = launch().pause();
        connect("CAME_PVM_1");
        assertNull(connectivity.getBoundNetworkForProcess());
        controller.resume();
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void idleTimerSetsAndClearsKeepScreenOn() {
        SetUpActivity activity = launch().get();
        // The looper is idled after each call so that any window update posted to the main thread
        // has run before the flag is read.
        activity.disableIdleTimer();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.enableIdleTimer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void locationIsEnabledByEitherProvider() {
        SetUpActivity activity = launch().get();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the result is false; enabling the network provider alone makes
        // it true, so either provider is enough.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(activity.isLocationEnabled());
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(activity.isLocationEnabled());
        assertTrue(activity.locationNeededForWifiInfo());
    }

    @Test
    public void destroyedActivityNoLongerBinds() {
        // destroy() must unregister the receiver, so a later connection with a matching CAME_
        // prefix leaves the process unbound.
        launch().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        connect("CAME_GWWIFI_1");
        assertNull(connectivity.getBoundNetworkForProcess());
    }
}

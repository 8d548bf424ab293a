/*
 * Checks WifiUtils' bind and unbind helpers against Robolectric's shadow ConnectivityManager,
 * reading each result back through getBoundNetworkForProcess. One test runs at the default SDK
 * level. The other lowers SDK_INT to API 22 and installs a shadow that supplies the static
 * setProcessDefaultNetwork call, so that the older path can run and its return values can be
 * checked.
 */
package com.melnonor.crpconnectapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void bindsOnlyToAConnectedWifiNetworkAndUnbinds() {
        // With no network registered, bindToWifi returns false and nothing is bound.
        assertFalse(WifiUtils.bindToWifi(app));
        assertNull(connectivity.getBoundNetworkForProcess());

        Network wifi = ShadowNetwork.newInstance(100);
        // Once a connected TYPE_WIFI network is added, bindToWifi returns true and binds that same
        // instance.
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(WifiUtils.bindToWifi(app));
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());

        // unbindToWifi returns true and clears the process binding back to null.
        assertTrue(WifiUtils.unbindToWifi(app));
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    /** The static call of API 21-22, which binds as bindProcessToNetwork does. */
    @Implements(ConnectivityManager.class)
    public static class ShadowApi22ConnectivityManager extends ShadowConnectivityManager {
        /**
         * Forwards to bindProcessToNetwork, so the API 22 call and the current one share the
         * single bound-network state the assertions read; passing null unbinds.
         */
        @Implementation
        protected static boolean setProcessDefaultNetwork(Network network) {
            return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)
                    .bindProcessToNetwork(network);
        }
    }

    @Test
    @Config(shadows = ShadowApi22ConnectivityManager.class)
    public void onApi22BindAndUnbindReportSuccess() {
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        // SDK_INT is lowered only after the network is added, and restored in finally so that
        // later tests run at the default level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertTrue(WifiUtils.bindToWifi(app));
            assertEquals(wifi, connectivity.getBoundNetworkForProcess());
            assertTrue(WifiUtils.unbindToWifi(app));
            assertNull(connectivity.getBoundNetworkForProcess());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}

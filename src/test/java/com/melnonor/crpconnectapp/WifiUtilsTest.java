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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void bindsOnlyToAConnectedWifiNetworkAndUnbinds() {
        assertFalse(WifiUtils.bindToWifi(app));
        assertNull(connectivity.getBoundNetworkForProcess());

        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(WifiUtils.bindToWifi(app));
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());

        assertTrue(WifiUtils.unbindToWifi(app));
        assertNull(connectivity.getBoundNetworkForProcess());
    }
}

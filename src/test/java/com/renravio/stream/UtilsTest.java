/*
 * Checks the Utils network helpers against Controller.network settings: Wi-Fi counts as both
 * connected and Wi-Fi, mobile only as connected, and null as neither. It also fixes
 * bundleInfoToString's output for a null bundle and for an empty one.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void wifiMobileAndNoNetwork() {
        Controller.network(ConnectivityManager.TYPE_WIFI);
        assertTrue(Utils.isConnectedToNetwork(app) && Utils.isConnectedToWifi(app));
        Controller.network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(Utils.isConnectedToNetwork(app));
        assertFalse(Utils.isConnectedToWifi(app));
        Controller.network(null);
        assertFalse(Utils.isConnectedToNetwork(app) || Utils.isConnectedToWifi(app));
    }

    @Test
    public void bundleInfoToStringOfNullAndEmptyBundles() {
        assertEquals("Bundle is null!", Utils.bundleInfoToString(null));
        assertEquals("", Utils.bundleInfoToString(new Bundle()));
    }
}

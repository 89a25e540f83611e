/*
 * onCreate readies the Robolectric device and only then calls MyApplication.onCreate, so
 * everything the app reads at start is already in place. AppRun fills settings beforehand.
 */
package com.velvinix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velvinix.util.PreferenceUtils;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's own Application for Robolectric runs, on a device as Android gives it to an installed
 * app: its install-time permissions granted, a WiFi network whose broadcast address is this
 * machine, the sticky connectivity broadcast, and the settings a run gives the app before it
 * starts (the preference keys TestIpActivity writes, and the AP address).
 */
public class TestApplication extends MyApplication {

    /**
     * Insertion order is kept. Integer values become int preferences, and every other value is
     * cast to String.
     */
    public static final Map<String, Object> settings = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        try {
            // Grants every permission the manifest requests.
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps addresses in network order inside a little-endian int, so 0x0100007f is
        // 127.0.0.1. With the all-ones netmask the broadcast address (ip | ~mask) is that same
        // address.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) getSystemService(WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // Sticky, so receivers the app registers later still get the current connectivity.
        sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            if (setting.getValue() instanceof Integer) {
                PreferenceUtils.putInt(this, setting.getKey(), (Integer) setting.getValue());
            } else {
                PreferenceUtils.putString(this, setting.getKey(), (String) setting.getValue());
            }
        }
        // Called last, so the app starts with the permissions, network and preferences set above.
        super.onCreate();
    }

    /**
     * Robolectric calls onTerminate after each test, which a device never does, and
     * MyApplication.onTerminate exits the JVM.
     */
    @Override
    public void onTerminate() {
    }
}

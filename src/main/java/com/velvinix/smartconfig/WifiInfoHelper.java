/*
 * Keeps the Activity and passes it to AppUtils.getWifiSsid each time the current SSID is asked
 * for, so every call reads it afresh.
 */
package com.velvinix.smartconfig;

import android.app.Activity;

import com.velvinix.util.AppUtils;

/**
 * Reads the Wi-Fi network the phone is on.
 */
public class WifiInfoHelper {
    private final Activity activity;

    public WifiInfoHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The SSID of the current network, or "" when it can't be read.
     */
    public String getCurrentWifi() {
        return AppUtils.getWifiSsid(activity);
    }
}

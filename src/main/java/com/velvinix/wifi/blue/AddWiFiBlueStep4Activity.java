/*
 * Last screen of the sequence: it only shows wifi_dev_add and attaches no click handling.
 */
package com.velvinix.wifi.blue;

import android.app.Activity;
import android.os.Bundle;

import com.velvinix.wifi.R;

public class AddWiFiBlueStep4Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_dev_add);
    }
}

package com.velvinix.wifi.blue;

import android.app.Activity;
import android.os.Bundle;

import com.velvinix.wifi.R;

/**
 * Shows only the wifi_dev_add layout, the same layout the other steps use.
 */
public class AddWiFiBlueStep1Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_dev_add);
    }
}

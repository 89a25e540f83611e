package com.velvinix.wifi.blue;

import android.app.Activity;
import android.os.Bundle;

import com.velvinix.wifi.R;

/**
 * Uses the same wifi_dev_add layout as step 1 and adds no behaviour of its own.
 */
public class AddWiFiBlueStep2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_dev_add);
    }
}

package com.velvinix.wifi.blue;

import android.app.Activity;
import android.os.Bundle;

import com.velvinix.wifi.R;

/**
 * Same layout as steps 1 and 2; it does nothing beyond setting the content.
 */
public class AddWiFiBlueStep3Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_dev_add);
    }
}

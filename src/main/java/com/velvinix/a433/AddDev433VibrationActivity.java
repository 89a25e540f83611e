/*
 * Uses the whole pairing flow of AddDev433TransActivity with only the vibration layout swapped in.
 */
package com.velvinix.a433;

import com.velvinix.wifi.R;

public class AddDev433VibrationActivity extends AddDev433TransActivity {
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.add_dev_433_vibration_activity);
    }
}

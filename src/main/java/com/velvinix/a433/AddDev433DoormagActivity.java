package com.velvinix.a433;

import com.velvinix.wifi.R;

/**
 * 门磁
 */

public class AddDev433DoormagActivity extends AddDev433TransActivity {
    /**
     * Only the layout differs; all other behaviour comes from AddDev433TransActivity.
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.add_dev_433_doormag_activity);
    }
}

/*
 * Supplies the motion sensor screen's layout through the setContentLayout hook inherited from
 * AddDev433TransActivity.
 */
package com.velvinix.a433;

import com.velvinix.wifi.R;

/**
 * 添加/设置人体移动传感器
 */

public class AddDev433PyroelectricActivity extends AddDev433TransActivity {

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.add_dev_433_pyroelectric_activity);
    }
}

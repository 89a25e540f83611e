/*
 * On/off screen for an RF switch that adds two buttons to the shared device screen. Each button
 * sets the device's local status, 1 for on and 2 for off, and then sends MD_ON or MD_OFF through
 * sendCmd.
 */
package com.velvinix.activity.devcontrol;

import android.view.View;

import com.core.net.model.RFDevUtil;
import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

public class DevSwitchControlAcitvity extends DevControlActivity {
    private FontTextView on;
    private FontTextView off;

    @Override
    protected void initViews() {
        // The layout is set before super.initViews() so the shared lookups find their views.
        setContentView(R.layout.switch_control_new);
        super.initViews();
        on = findViewById(R.id.on);
        off = findViewById(R.id.off);
        on.setOnClickListener(this);
        off.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.on:
                dev.setStatus((byte) 1);
                sendCmd(RFDevUtil.MD_ON);
                break;
            case R.id.off:
                dev.setStatus((byte) 2);
                sendCmd(RFDevUtil.MD_OFF);
                break;
        }
    }
}

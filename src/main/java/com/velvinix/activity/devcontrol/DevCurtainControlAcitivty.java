/*
 * Curtain screen that adds up and down buttons to the shared device screen. Each button sets the
 * device's local status, 1 for up and 2 for down, and then sends MD_UP or MD_DOWN through sendCmd.
 */
package com.velvinix.activity.devcontrol;

import android.view.View;
import android.widget.ImageView;

import com.core.net.model.RFDevUtil;
import com.velvinix.wifi.R;

public class DevCurtainControlAcitivty extends DevControlActivity {
    private ImageView up;
    private ImageView down;

    @Override
    protected void initViews() {
        // The layout must be in place before super.initViews() looks up the shared views.
        setContentView(R.layout.curtain_control_new);
        super.initViews();
        up = findViewById(R.id.up);
        down = findViewById(R.id.down);
        down.setOnClickListener(this);
        up.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.up:
                dev.setStatus((byte) 1);
                sendCmd(RFDevUtil.MD_UP);
                break;
            case R.id.down:
                dev.setStatus((byte) 2);
                sendCmd(RFDevUtil.MD_DOWN);
                break;
        }
    }
}

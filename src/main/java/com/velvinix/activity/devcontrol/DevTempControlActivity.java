/*
 * Binds the up and down arrow images of this device screen to status changes and RF commands. Each
 * click goes to the parent's onClick first; then each arrow updates dev's status before sending
 * its command through the parent's sendCmd.
 */
package com.velvinix.activity.devcontrol;

import android.view.View;
import android.widget.ImageView;

import com.core.net.model.RFDevUtil;
import com.velvinix.wifi.R;

/**
 * Arrow screen for one RF device: down stores status 2 on dev and sends command 2, up stores and
 * sends 1.
 */
public class DevTempControlActivity extends DevControlActivity {

    private ImageView upButton;
    private ImageView downButton;

    @Override
    protected void initViews() {
        // The layout is set before super.initViews() and before the lookups below, so the views
        // they find come from this screen's layout.
        setContentView(R.layout.temp_control_new);
        super.initViews();
        upButton = findViewById(R.id.up);
        downButton = findViewById(R.id.down);
        downButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The parent handles its own views first; taps on other ids fall through the switch and do
        // nothing here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.down:
                dev.setStatus((byte)2);
                sendCmd(RFDevUtil.MD_LOW);
                break;
            case R.id.up:
                dev.setStatus((byte)1);
                sendCmd(RFDevUtil.MD_HIGH);
                break;
        }
    }
}

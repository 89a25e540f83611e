package com.velvinix.activity.devcontrol;

import android.view.View;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.wifi.R;

public class DevTransControlActivity extends DevControlActivity {

    private TextView typeText;

    @Override
    protected void initViews() {
        setContentView(R.layout.trans_control_new);
        super.initViews();
        typeText = findViewById(R.id.trans_type);
        // dev is read only after super.initViews(); the label text comes from RFDevUtil mapping
        // dev's integer type.
        typeText.setText(RFDevUtil.devTypeToString(dev.getTypeInt()));
    }

    @Override
    public void onClick(View view) {
        // No buttons of its own, so all clicks go to the superclass.
        super.onClick(view);
    }
}

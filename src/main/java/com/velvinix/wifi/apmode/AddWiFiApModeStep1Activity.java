/*
 * First screen of AP-mode setup. It picks the LED layout when the type extra is 20 and sends the
 * type and ssid extras on to step 2. When step 2 returns result 1 (success) or 2 (cancel), this
 * screen sets the same result and finishes, so the outcome passes on to its own caller.
 */
package com.velvinix.wifi.apmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

public class AddWiFiApModeStep1Activity extends Activity implements View.OnClickListener {

    private FontTextView backButton;

    private LinearLayout nextLayout;
    private void initViews() {
        backButton = findViewById(R.id.back);
        nextLayout = findViewById(R.id.bottom_layout);
        backButton.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
    }

    private void goToStep2() {
        Intent intent = new Intent(this, AddWiFiApModeStep2Activity.class);
        intent.putExtra("type", getIntent().getIntExtra("type", 0));
        intent.putExtra("ssid", getIntent().getStringExtra("ssid"));
        // Request code 1 is the one that onActivityResult checks when step 2 returns.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Any other result code, such as the default from a back press, leaves this screen
            // open so the user can start again.
            if (resultCode == 1 || resultCode == 2) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bottom_layout:
                goToStep2();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", 0);
        if (type == 20) {
            setContentView(R.layout.new_add_wifi_appmode_led_step1_activity);
        } else {
            setContentView(R.layout.new_add_wifi_appmode_step1_activity);
        }
        initViews();
    }
}

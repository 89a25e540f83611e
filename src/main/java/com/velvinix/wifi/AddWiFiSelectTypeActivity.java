/*
 * A menu screen that sends the user on to the router setup with a device type, or to the Bluetooth
 * flow. It closes itself once the router setup reports success.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.core.net.model.GatewayUtil;
import com.velvinix.wifi.blue.AddWiFiBlueStep1Activity;

/**
 * First step of adding a WiFi device: the user picks the kind of device. The router screen gets it
 * as "type", which selects the LED (type 20) or the plain device pages and help. Bluetooth opens
 * the first of the Bluetooth steps.
 */
public class AddWiFiSelectTypeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifi_add_select_type_activity);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.switch_layout).setOnClickListener(this);
        findViewById(R.id.new_wifi_led_layout).setOnClickListener(this);
        findViewById(R.id.new_wifi_blue_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.switch_layout:
                // Type 0 selects the plain device pages on the router screen.
                startRouter(0);
                break;
            case R.id.new_wifi_led_layout:
                startRouter(GatewayUtil.Type20);
                break;
            case R.id.new_wifi_blue_layout:
                // This is started without asking for a result, so the screen stays open under the
                // Bluetooth steps and is not closed by them.
                startActivity(new Intent(this, AddWiFiBlueStep1Activity.class));
                break;
        }
    }

    private void startRouter(int type) {
        Intent intent = new Intent(this, AddWiFiRouterActivity.class);
        intent.putExtra("type", type);
        // Result 1 means the device was added, which closes this screen too.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of the router screen, leaves this screen
        // open.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }
}

/*
 * Confirmation step between the router form and the pairing screen. It shows one of two layouts
 * and help pages depending on the type extra, and it hands the SSID and password on to
 * AddWiFiActivity. When that screen reports a device added, this one passes the result up and
 * closes.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velvinix.activity.WebViewActivity;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;

public class AddWiFiConfirmActivity extends Activity implements View.OnClickListener{

    private FontTextView backButton;
    private FontTextView helpButton;
    private LinearLayout bottomLayout;

    private String ssid;
    private String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // type 20 is the LED device
        if (getIntent().getIntExtra("type", 0) == 20) {
            setContentView(R.layout.new_add_wifi_confirm_led_activity);
        } else {
            setContentView(R.layout.new_add_wifi_confirm_activity);
        }
        initViews();

        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        if (ssid == null || ssid.isEmpty() || pwd == null || pwd.isEmpty()) {
            finish();
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        helpButton = findViewById(R.id.help);
        bottomLayout = findViewById(R.id.bottom_layout);

        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.help) {
            // The help page key uses the same type test as the layout, so the LED device gets its
            // own help page.
            int type =  getIntent().getIntExtra("type", 0);
            String helpUrl = AppUtils.buildHelpUrl(this, type==20?"wifirgb":"wifisocket");
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", helpUrl);
            intent.putExtra("title", getString(R.string.查看帮助));
            startActivity(intent);
        } else if (id == R.id.bottom_layout) {
            goToAddWifi();
        }
    }

    /**
     * Forwards only ssid and pwd; the type extra is not passed on.
     */
    private void goToAddWifi() {
        Intent intent = new Intent(this, AddWiFiActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("pwd", pwd);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 with result 1 means a device was added, so this screen returns the same code
        // and closes, and the whole add flow unwinds.
        if (requestCode == 1 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}

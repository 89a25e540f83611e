/*
 * Second screen of the AP-mode add flow, which only routes taps. The bottom area opens the third
 * screen, the text link opens the system Wi-Fi picker, and back closes this screen. A result of 1
 * or 2 from the third screen is passed on to this screen's caller, so the whole chain of screens
 * closes together.
 */
package com.velvinix.wifi.apmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

public class AddWiFiApModeStep2Activity extends Activity implements View.OnClickListener{

	private FontTextView backButton;
	private android.widget.TextView wifiSettingsText;
	private android.widget.LinearLayout bottomLayout;
	
	private void initViews() {
		backButton = findViewById(R.id.back); 
		wifiSettingsText = findViewById(R.id.to_wifi_set_text);
		bottomLayout = findViewById(R.id.bottom_layout);
		
		backButton.setOnClickListener(this);
		wifiSettingsText.setOnClickListener(this);
		bottomLayout.setOnClickListener(this);
	}
	

	// 打开第三步操作界面
	private void openStep3() {
		Intent i = new Intent(AddWiFiApModeStep2Activity.this,
				AddWiFiApModeStep3Activity.class);
		// The "ssid" extra is forwarded unchanged from this screen's own launch intent. Request
		// code 1 is the value onActivityResult checks for.
		i.putExtra("ssid", getIntent().getStringExtra("ssid"));
		startActivityForResult(i, 1);
	}

	// 打开wifi设置
	private void openWifiSettings() {
		Intent wifiIntent = new Intent();
		// This is the platform action for picking a Wi-Fi network. It uses startActivity, so no
		// result comes back and the user returns here by hand.
		wifiIntent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		AddWiFiApModeStep2Activity.this.startActivity(wifiIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a plain back from the third screen, leaves this screen open.
		if (requestCode == 1 && (resultCode == 1 || resultCode == 2)) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bottom_layout:
			openStep3();
			break;
		case R.id.back:
			this.finish();
			break;
		case R.id.to_wifi_set_text:
			openWifiSettings();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_add_wifi_appmode_step2_activity);
		initViews();
	}
}

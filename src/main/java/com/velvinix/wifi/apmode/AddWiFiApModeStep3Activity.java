/*
 * Collects the Wi-Fi name and password for AP-mode setup and hands them to a step-four screen. On
 * create, the name is prefilled from the "ssid" extra, and so is any password cached under that
 * name. Submitting needs both trimmed values to be non-empty. It then caches the pair keyed by
 * name and starts one of two step-four screens, chosen by the user's isLearned flag. A result of 1
 * or 2 from that screen is passed to this screen's caller, which ends the flow.
 */
package com.velvinix.wifi.apmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvinix.MyApplication;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

public class AddWiFiApModeStep3Activity extends Activity implements
        View.OnClickListener {

    private FontTextView backButton;
    private android.widget.LinearLayout bottomLayout;
    private android.widget.EditText wifiNameEdit;
    private android.widget.EditText wifiPwdEdit;
    private com.velvinix.custom.FontTextView pwdStatusView;

    /**
     * Tracks which input type the password field has. It starts false, so the first toggle
     * switches the field to plain text.
     */
    private boolean passwordVisible = false;

    private void submit() {
        // Both values are trimmed, so leading or trailing spaces never reach the cache or the next
        // screen.
        String wifiName = wifiNameEdit.getText().toString().trim();
        String wifiPwd = wifiPwdEdit.getText().toString().trim();
        if (AppUtils.isEmptyString(wifiName)) {
            AppUtils.showToast(AddWiFiApModeStep3Activity.this,
                    getString(R.string.TS_请输入名字));
            return;
        }
        if (AppUtils.isEmptyString(wifiPwd)) {
            AppUtils.showToast(AddWiFiApModeStep3Activity.this,
                    getString(R.string.XZWIFI_请输入WLAN密码));
            return;
        }
        // The cache is keyed by the network name. This lets fillSsid restore the password the next
        // time the same name is prefilled.
        AppUtils.saveCachedValue(AddWiFiApModeStep3Activity.this, wifiName,
                wifiPwd);
        // Both targets receive the same "ssid" and "pwd" extras and request code 1, so
        // onActivityResult handles them alike.
        if (MyApplication.instance.userInfo.isLearned()) {
            Intent intent = new Intent(AddWiFiApModeStep3Activity.this,
                    AddWiFiApModeLANStep4Activity.class);
            intent.putExtra("ssid", wifiName);
            intent.putExtra("pwd", wifiPwd);
            startActivityForResult(intent, 1);
        } else {
            Intent i = new Intent(AddWiFiApModeStep3Activity.this,
                    AddWiFiApModeStep4Activity.class);
            i.putExtra("ssid", wifiName);
            i.putExtra("pwd", wifiPwd);
            startActivityForResult(i, 1);
        }
    }

    private void fillSsid() {
        String ssid = getIntent().getStringExtra("ssid");
        // Only the exact empty string takes the focus branch. A null extra is not equal to "" and
        // goes to the else branch.
        if ("".equals(ssid)) {
            wifiNameEdit.requestFocus();
        } else {
            wifiNameEdit.setText(ssid);
            String pwd = AppUtils.getCachedValue(AddWiFiApModeStep3Activity.this, ssid);
            // With no cached value, the password field keeps whatever text it already has.
            if (pwd != null) {
                wifiPwdEdit.setText(pwd);
            }
        }
    }
    
    private void togglePasswordVisibility() {
		if (!passwordVisible) {
			passwordVisible = true;
			pwdStatusView.setText(getString(R.string.eyeicn1));
			// Plain text class alone makes the characters visible. The else branch adds the
			// password variation to mask them again.
			wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			wifiPwdEdit.setSelection(wifiPwdEdit.getText().toString().length());
		} else {
			passwordVisible = false;
			pwdStatusView.setText(getString(R.string.eyecloseicn1));
			wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Runs after either branch to put the cursor at the end of the text. It is skipped when
		// the field is empty.
		String pwd = wifiPwdEdit.getText().toString();
		if (pwd != null && pwd.length() > 0) {
			wifiPwdEdit.setSelection(pwd.length());
		}
	}

    private void initViews() {
        backButton = findViewById(R.id.back);
        bottomLayout = findViewById(R.id.bottom_layout);
        wifiNameEdit = findViewById(R.id.add_wifi_name);
        wifiPwdEdit = findViewById(R.id.add_wifi_pwd);
        pwdStatusView = findViewById(R.id.pwd_status);

        backButton.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        pwdStatusView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 are the finish codes from the step-four screen. Any other code keeps this
        // screen open so the user can edit and resubmit.
        if (requestCode == 1) {
        	if(resultCode == 1 || resultCode == 2) {
        		//finish and back to origin screen
        		setResult(resultCode);
        		finish();
        	}
        } else if (requestCode == 10016) {
            // A result for request code 10016 reloads the name extra and its cached password into
            // the fields.
            fillSsid();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.bottom_layout:
            submit();
            break;
        case R.id.back:
            this.finish();
            break;
        case R.id.pwd_status:
        	togglePasswordVisibility();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_add_wifi_appmode_step3_activity);
        initViews();
        // This must follow initViews, because fillSsid writes into the edit fields that initViews
        // looks up.
        fillSsid();
    }
}

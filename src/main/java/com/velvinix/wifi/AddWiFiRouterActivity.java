/*
 * Collects the Wi-Fi network name and password for adding a device. It then leads on to
 * AddWiFiConfirmActivity, or through a link in the hint text to the AP-mode setup. On Android 9
 * and later it checks location services and location permission before reading the current SSID;
 * each settings round trip returns as request 10016 and runs the same check again. Once the check
 * passes, it fills in the SSID and any password cached for it by an earlier submit. Result code 1
 * from either next screen is passed up and closes this screen.
 */
package com.velvinix.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.wifi.apmode.AddWiFiApModeStep1Activity;
import com.mukesh.permissions.EasyPermissions;
import com.mukesh.permissions.OnPermissionListener;

import java.util.List;

public class AddWiFiRouterActivity extends Activity {

    private FontTextView backButton;
    private EditText ssidEdit;
    private EditText pwdEdit;
    private LinearLayout bottomLayout;
    private FontTextView pwdStatus;
    private FontTextView helpButton;

    private TextView appModeText;
    private boolean pwdVisible = false;

    private EasyPermissions permissionHelper;

    /**
     * Clickable tail of the hint text. The constructor argument is not stored, and a click opens
     * the AP-mode flow.
     */
    private class ApModeLinkSpan extends ClickableSpan {

        public ApModeLinkSpan(String url) {
        }

        @Override
        public void onClick(View view) {
            openApModeSetup();
        }

        /**
         * Does not call the superclass, so it only removes the underline; the blue colour comes
         * from the ForegroundColorSpan over the same range.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_wifi_router_activity);
        initViews();
        checkLocationPermission();
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        ssidEdit = findViewById(R.id.add_wifi_name);
        pwdEdit = findViewById(R.id.add_wifi_pwd);
        bottomLayout = findViewById(R.id.bottom_layout);
        pwdStatus = findViewById(R.id.pwd_status);
        helpButton = findViewById(R.id.help);

        appModeText = findViewById(R.id.app_mode_text);

        // the trailing "AP mode" part of the hint is a colored link
        String apModeText = getString(R.string.XZWIFI_如果当前网络不确定为24GHz或者添加设备失败请尝试兼容模式);
        String linkWord = getString(R.string.XZWIFI_AP模式);
        SpannableString spannableString = new SpannableString(apModeText);
        // The span starts linkWord.length() + 1 chars before the end. For example, with 40 chars of
        // text and a 7-char link word it covers 32..40. The translated text must end with the link
        // word plus one char. If the text is shorter than that, the start is negative and setSpan
        // throws.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.new蓝色文字)),
                apModeText.length() - (linkWord.length() + 1),
                spannableString.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ApModeLinkSpan(""),
                apModeText.length() - (linkWord.length() + 1),
                spannableString.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the TextView pass taps to the ClickableSpan; without it the link
        // would not respond.
        appModeText.setMovementMethod(LinkMovementMethod.getInstance());
        appModeText.setText(spannableString);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String helpUrl = AppUtils.buildHelpUrl(AddWiFiRouterActivity.this, "router");
                Intent intent = new Intent(AddWiFiRouterActivity.this, WebViewActivity.class);
                intent.putExtra("url", helpUrl);
                intent.putExtra("title", getString(R.string.查看帮助));
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitWifi();
            }
        });

        pwdStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePwdVisible();
            }
        });
    }

    /**
     * Both fields must be non-empty. The type extra from the caller is passed on, and the result
     * returns as request 1.
     */
    private void submitWifi() {
        // Only the SSID is trimmed; the password is sent as typed, spaces included.
        String ssid = ssidEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString();
        if (AppUtils.isEmptyString(ssid)) {
            AppUtils.showToast(this, getString(R.string.TS_请输入名字));
            return;
        }
        if (AppUtils.isEmptyString(pwd)) {
            AppUtils.showToast(this, getString(R.string.XZWIFI_请输入WLAN密码));
            return;
        }

        // The password is cached under the trimmed SSID, which is the same key getCachedValue
        // reads when the form is refilled.
        AppUtils.saveCachedValue(this, ssid, pwd);

        Intent intent = new Intent(AddWiFiRouterActivity.this, AddWiFiConfirmActivity.class);
        intent.putExtra("type", getIntent().getIntExtra("type", 0));
        intent.putExtra("ssid", ssid);
        intent.putExtra("pwd", pwd);
        startActivityForResult(intent, 1);
    }

    // Reading the Wi-Fi SSID needs location service and permission from Android 9 on.
    private void checkLocationPermission() {
        // Below Android 9 every check is skipped and the SSID is read at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean enable = AppUtils.isLocationEnabled(AddWiFiRouterActivity.this);
            if (!enable) {
                new AlertView(getString(R.string.提示), getString(R.string.XZWIFI_请打开系统定位服务), getString(R.string.取消), null,
                        new String[]{getString(R.string.WGXQ_设置)}, AddWiFiRouterActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Only a non-negative position, the single Settings button, opens the
                        // settings screen; returning from it arrives as request 10016 and runs
                        // this check again.
                        if (position >= 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 10016);
                        }
                    }
                }).show();
                return;
            }

            String[] needPermissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            // Android 10 and later also require fine location, so both permissions are checked and
            // requested there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                needPermissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            }

            EasyPermissions.Builder builder = new EasyPermissions.Builder();
            builder.with(this);
            builder.listener(new OnPermissionListener() {
                @Override
                public void onAllPermissionsGranted(List<String> list) {
                    // Running the check again now passes the permission test and goes on to fill
                    // in the SSID.
                    checkLocationPermission();
                }
                @Override
                public void onPermissionsGranted(List<String> list) {
                }
                @Override
                public void onPermissionsDenied(List<String> list) {
                    // remember the denial so the settings dialog is shown next time
                    PreferenceUtils.putBoolean(AddWiFiRouterActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION, Boolean.TRUE);
                }
            });

            permissionHelper = builder.build();
            if (!permissionHelper.hasPermission(needPermissionArray)) {
                // After an earlier denial, when the system also offers no rationale, it no longer
                // shows the permission dialog, so the user is sent to the app's settings page.
                if (PreferenceUtils.getBoolean(AddWiFiRouterActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, needPermissionArray[0])) {
                    new AlertView(getString(R.string.提示), getString(R.string.XZWIFI_请开启手机定位权限), getString(R.string.取消), null,
                            new String[]{getString(R.string.WGXQ_设置)}, AddWiFiRouterActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position >= 0) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppUtils.getCurrentProcessName(AddWiFiRouterActivity.this)));
                                startActivityForResult(intent, 10016);
                            }
                        }
                    }).show();
                    return;
                }
                // The listener hears the outcome only after onRequestPermissionsResult forwards
                // the result to the helper.
                permissionHelper.request(needPermissionArray);
                return;
            }
        }
        String ssid = AppUtils.getWifiSsid(AddWiFiRouterActivity.this);
        // An empty SSID leaves the field empty and focused so the user can type one.
        if ("".equals(ssid)) {
            ssidEdit.requestFocus();
        } else {
            ssidEdit.setText(ssid);
            // fill in the password saved for this network
            String pwd = AppUtils.getCachedValue(this, ssid);
            if (pwd != null) {
                pwdEdit.setText(pwd);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper calls its listener only when the system result is forwarded to it here.
        permissionHelper.onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            setResult(1);
            finish();
        } else if (requestCode == 10016) {
            checkLocationPermission();
        }
    }

    /**
     * Switches between plain and masked input and swaps the eye icon text; pwdVisible records
     * which state is showing.
     */
    private void togglePwdVisible() {
        if (!pwdVisible) {
            pwdVisible = true;
            pwdStatus.setText(getString(R.string.eyeicn1));
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            pwdEdit.setSelection(pwdEdit.getText().toString().length());
        } else {
            pwdVisible = false;
            pwdStatus.setText(getString(R.string.eyecloseicn1));
            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        // Changing the input type can move the cursor, so it is put back at the end of any typed
        // text.
        String ps = pwdEdit.getText().toString();
        if (ps != null && ps.length() > 0) {
            pwdEdit.setSelection(ps.length());
        }
    }

    /**
     * Makes the same location checks as checkLocationPermission, but opens settings with
     * startActivity, so nothing runs again on return and the user has to tap the link once more. A
     * missing permission goes straight to the app-settings dialog with no permission request.
     */
    private void openApModeSetup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean enable = AppUtils.isLocationEnabled(AddWiFiRouterActivity.this);
            if (!enable) {
                new AlertView(getString(R.string.提示), getString(R.string.XZWIFI_请打开系统定位服务), getString(R.string.取消), null,
                        new String[]{getString(R.string.WGXQ_设置)}, AddWiFiRouterActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position >= 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    }
                }).show();
                return;
            }

            String[] needPermissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                needPermissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            }
            if (!new EasyPermissions.Builder().with(this).build().hasPermission(needPermissionArray)) {
                new AlertView(getString(R.string.提示), getString(R.string.XZWIFI_请开启手机定位权限), getString(R.string.取消), null,
                        new String[]{getString(R.string.WGXQ_设置)}, AddWiFiRouterActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position >= 0) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppUtils.getCurrentProcessName(AddWiFiRouterActivity.this)));
                            startActivity(intent);
                        }
                    }
                }).show();
                return;
            }
        }
        Intent intent = new Intent(this, AddWiFiApModeStep1Activity.class);
        intent.putExtra("type", getIntent().getIntExtra("type", 0));
        // Passes the phone's current SSID rather than the typed one, and the result comes back as
        // request 1 like the confirm path.
        intent.putExtra("ssid", AppUtils.getWifiSsid(AddWiFiRouterActivity.this));
        startActivityForResult(intent, 1);
    }
}

/*
 * Settings screen for editing connection values. onCreate fills the inputs from NetConfig and
 * AppConfig.getServer(). The save button writes the gateway host, port, HTTP server address and
 * connection type both to those live config objects and to PreferenceUtils under AppConfig keys,
 * then finishes. The port is parsed first, and if parsing fails a toast is shown and nothing else
 * changes. The three radio buttons map to netType 0, 1 and 2, and any stored value other than 0 or
 * 1 is shown as the third button.
 */
package com.velvinix.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.core.net.NetConfig;
import com.velvinix.common.AppConfig;
import com.velvinix.util.AppUtils;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.wifi.R;

/**
 * IP测试界面
 */
public class TestIpActivity extends Activity {

    private ImageView backImage;// 返回按钮
    private ImageView saveImage;// 保存按钮
    private EditText ipInput;// IP地址
    private EditText portInput;// 端口
    private EditText httpInput;// HTTP服务器
    private RadioGroup netTypeGroup;// 连接类型

    /**
     * 初始化界面控件
     */
    private void initViews() {
        // 返回按钮
        backImage = findViewById(R.id.changep_back2imageView);
        // 保存按钮
        saveImage = findViewById(R.id.savePassword_imageView);
        // IP地址
        ipInput = findViewById(R.id.tcp_edit_text);

        portInput = findViewById(R.id.tcp_prot_edit_text);

        httpInput = findViewById(R.id.http_edit_text);

        netTypeGroup = findViewById(R.id.net_type_radio_group);

        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // parseInt throws on empty, non-numeric or out-of-int-range text, which leads
                    // to the catch; "8080" gives 8080, and any int value is accepted.
                    int port = Integer.parseInt(portInput.getText().toString());
                    // The port is applied before host, server and type, so when parsing fails the
                    // early return leaves all of them unchanged.
                    NetConfig.getConfig().port = port;
                    // 保存端口号
                    PreferenceUtils.putInt(TestIpActivity.this, AppConfig.yunNetServerPortKey, port);
                } catch (Exception e) {
                    AppUtils.showToast(TestIpActivity.this, "\u7aef\u53e3\u9519\u8bef");
                    return;
                }

                // 设置网关IP地址
                NetConfig.getConfig().host = ipInput.getText().toString();
                // 设置后台服务器地址
                AppConfig.getServer().server = httpInput.getText().toString();
                // 保存网关IP地址
                PreferenceUtils.putString(TestIpActivity.this, AppConfig.yunNetServerIpKey, ipInput.getText()
                        .toString());
                // 保存后台服务器地址
                PreferenceUtils.putString(TestIpActivity.this, AppConfig.yunNetServerHttpHostKey, httpInput.getText()
                    .toString());
                // Any checked id other than the first two buttons, including -1 when nothing is
                // selected, saves type 2.
                if (netTypeGroup.getCheckedRadioButtonId() == R.id.net_type_radio_btn1) {
                    NetConfig.getConfig().netType = 0;
                    PreferenceUtils.putInt(TestIpActivity.this, AppConfig.netTypeValueKey, 0);
                } else if (netTypeGroup.getCheckedRadioButtonId() == R.id.net_type_radio_btn2) {
                    NetConfig.getConfig().netType = 1;
                    PreferenceUtils.putInt(TestIpActivity.this, AppConfig.netTypeValueKey, 1);
                } else {
                    NetConfig.getConfig().netType = 2;
                    PreferenceUtils.putInt(TestIpActivity.this, AppConfig.netTypeValueKey, 2);
                }

                AppUtils.showToast(TestIpActivity.this, "\u8bbe\u7f6e\u6210\u529f");
                finish();
            }
        });

        netTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_ip_activity);

        // 初始化界面控件
        initViews();

        // 初始化IP地址信息
        ipInput.setText(NetConfig.getConfig().host);
        // Concatenating with "" turns the int port into text for the input field.
        portInput.setText("" + NetConfig.getConfig().port);
        // 初始化后台服务器信息
        httpInput.setText(AppConfig.getServer().server);

        // 初始化连接类型
        if (NetConfig.getConfig().netType == 0) {
            // This mirrors the save mapping: 0 selects the first button, 1 the second, and any
            // other value the third.
            netTypeGroup.check(R.id.net_type_radio_btn1);
        } else if (NetConfig.getConfig().netType == 1) {
            netTypeGroup.check(R.id.net_type_radio_btn2);
        } else {
            netTypeGroup.check(R.id.net_type_radio_btn3);
        }
    }
}

/*
 * Lets the user view and change the server host and port set on the current gateway. onCreate
 * binds the views and then sends a query frame whose reply fills the two text fields. The save
 * button reads the fields back, builds a set-host frame and sends it. Each request takes a fresh
 * sequence number from FrameCodec and passes it both into the frame and to NetSender, so the reply
 * can be matched to it. Each request also opens a wait dialog that both callback branches dismiss,
 * and failures become a toast with the message mapped from the error code.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayServerHost;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.util.AppUtils;

public class WiFiSettingGWServerActivity extends Activity {

    private ImageView backButton;
    private ImageView saveButton;
    private EditText hostEdit;
    private EditText portEdit;

    /**
     * Asks the current gateway for its configured server, passing 5 as the timeout argument, half
     * of the 10 used when saving. The success branch only writes the fields when getServerHost can
     * parse a host from the reply. Otherwise the fields keep whatever they held and no message is
     * shown.
     */
    private void loadServerHost() {
        short tranId = FrameCodec.nextSequence();
        byte[] packet = GatewayServerHost.selectGWHost(tranId, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD waitDialog = AppUtils
                .createWaitDialog(WiFiSettingGWServerActivity.this);
        NetSender.sendToGateway(packet, tranId, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet receivedPacket) {
                waitDialog.dismiss();
                GatewayServerHost host = GatewayServerHost.getServerHost(receivedPacket);
                if (host != null) {
                    hostEdit.setText(host.getHostStr());
                    // The port comes back as an int, so it is joined with an empty string to make
                    // the field text, for example 8080 becomes "8080".
                    portEdit.setText(host.getPortInt() + "");
                }
            }

            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(
                        WiFiSettingGWServerActivity.this,
                        DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 5, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Checks the input in a fixed order: empty host, then empty port, then a port that is not an
     * int. Each check stops with its own toast before any frame is built. Only when all three pass
     * is the set-host frame sent. The host text is passed exactly as typed, with no trimming or
     * format check.
     */
    private void saveServerHost() {
        String host = hostEdit.getText().toString();
        String port = portEdit.getText().toString();
        if (host == null || "".equals(host)) {
            AppUtils.showToast(WiFiSettingGWServerActivity.this, getString(R.string.WGSZ_IP地址));
            return;
        }
        if (port == null || "".equals(port)) {
            AppUtils.showToast(WiFiSettingGWServerActivity.this, getString(R.string.WGSZ_端口));
            return;
        }
        short tranId = FrameCodec.nextSequence();
        // A port that does not parse as a Java int gets the port prompt. No range check is made
        // here, so 70000 is sent as given.
        int portInt;
        try {
            portInt = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            AppUtils.showToast(WiFiSettingGWServerActivity.this, getString(R.string.WGSZ_端口));
            return;
        }
        byte[] packet = GatewayServerHost.setHost(tranId, GatewayCache.getInstance().getCurrentGateway(),
                portInt, host);
        final KProgressHUD waitDialog = AppUtils
                .createWaitDialog(WiFiSettingGWServerActivity.this);
        // On success the toast is the generic success message, and the fields are not reloaded
        // from the gateway.
        NetSender.sendToGateway(packet, tranId, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet receivedPacket) {
                waitDialog.dismiss();
                AppUtils.showToast(WiFiSettingGWServerActivity.this, getString(R.string.TS_操作成功));
            }

            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(
                        WiFiSettingGWServerActivity.this,
                        DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Binds the back and save buttons and the two fields. It must run before loadServerHost, whose
     * reply callback writes into hostEdit and portEdit.
     */
    private void initViews() {
        backButton = findViewById(R.id.changep_back2imageView);
        saveButton = findViewById(R.id.savePassword_imageView);
        hostEdit = findViewById(R.id.gw_server_host);
        portEdit = findViewById(R.id.gw_server_prot);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServerHost();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting_gw_server_activity);
        initViews();
        // The query starts as soon as the screen is created, so the fields are filled from the
        // gateway without a user action.
        loadServerHost();
    }

}

/*
 * Sends a Wi-Fi name and password to a gateway in one frame, over TCP or UDP, and shows both the
 * frame sent and any reply as hex for testing. onCreate sets the layout, binds the views and
 * prefills the TCP port, and onClick then routes the back, Wi-Fi settings and bottom-bar taps.
 * sendSearchPacket checks both text fields, opens a wait dialog and builds the frame with a fresh
 * sequence number. It shows that frame, then sends it either through SocketRequester to a chosen
 * TCP port or through NetSender to the configured UDP port. Each result callback closes the dialog
 * and writes the outcome into the status, MAC and reply views.
 */
package com.velvinix.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetConfig;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.model.Gateway;
import com.core.net.udp.UdpService;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.nio.ByteBuffer;

/**
 * The activity is the click listener for the back text, the Wi-Fi settings text and the bottom
 * bar, so all three taps arrive in onClick below.
 */
public class AppModalTestActivity extends Activity implements View.OnClickListener {

    private FontTextView backButton;
    private TextView wifiSetText;
    private TextView statusText;
    private TextView macText;
    private TextView sendDataText;
    private TextView reviewDataText;
    private LinearLayout bottomLayout;
    private EditText tcpPortEdit;
    private EditText addWifiNameEdit;
    private EditText addWifiPwdEdit;
    private CheckBox tcpCheckBox;
    private CheckBox udpCheckBox;

    /**
     * Must run after setContentView in onCreate, because every lookup reads the
     * app_modal_test_activity layout. The edit texts and checkboxes found here are only read
     * later, in sendSearchPacket.
     */
    private void initViews() {
        backButton = findViewById(R.id.back);
        wifiSetText = findViewById(R.id.wifi_set_text);
        statusText = findViewById(R.id.status_text);
        macText = findViewById(R.id.mac_text);
        sendDataText = findViewById(R.id.send_data_text);
        reviewDataText = findViewById(R.id.review_data_text);
        bottomLayout = findViewById(R.id.bottom_layout);
        addWifiNameEdit = findViewById(R.id.add_wifi_name);
        addWifiPwdEdit = findViewById(R.id.add_wifi_pwd);
        tcpPortEdit = findViewById(R.id.tcp_prot_edit);
        tcpCheckBox = findViewById(R.id.is_tcp_checkbox);
        udpCheckBox = findViewById(R.id.is_udp_num_checkbox);
        backButton.setOnClickListener(this);
        wifiSetText.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
    }

    /**
     * An empty name or password shows a toast and returns before any dialog opens or data goes
     * out. The name is checked first, so only one message appears per tap.
     */
    private void sendSearchPacket() {
        String wifiName = addWifiNameEdit.getText().toString();
        String wifiPassword = addWifiPwdEdit.getText().toString();
        if (AppUtils.isEmptyString(wifiName)) {
            AppUtils.showToast(AppModalTestActivity.this, getString(R.string.TS_请输入名字));
            return;
        }
        if (AppUtils.isEmptyString(wifiPassword)) {
            AppUtils.showToast(AppModalTestActivity.this, getString(R.string.XZWIFI_请输入WLAN密码));
            return;
        }
        // The dialog is dismissed in the four result callbacks below, or when the TCP port is not
        // a valid port.
        final KProgressHUD hud = AppUtils.createWaitDialog(this);
        statusText.setText("开始发送wifi账号和密码");
        // The same sequence number goes into the frame and, on the UDP path, to sendWithSession as
        // well.
        short sequence = FrameCodec.nextSequence();
        byte[] sendData = Gateway.searchGWAPModalUDP(sequence, 1, wifiName, wifiPassword);
        // The frame just built is decoded with the frame key (encryptKey) only for display. The
        // bytes actually sent stay in sendData.
        MessageParser.Packet packet = FrameCodec.decodeFrame(sendData, NetConfig.getConfig().encryptKey);
        // The sum of the field lengths, so the buffer is filled exactly. resultBytes is not
        // counted here, unlike in the reply dumps.
        int length = packet.flag.length + packet.msgType.length + packet.reserved.length + packet.status.length + packet.destMac.length + packet
                .mac.length + packet.lengthBytes.length + packet.sequence.length + packet.deviceType.length + packet.deviceId.length + packet.command.length + packet
                .payload.length;
        // newPayload and the buffer both use the summed length, so the puts below fill the buffer
        // exactly. A field added to the puts but not to the sum would throw
        // BufferOverflowException.
        byte[] newPayload = new byte[length];
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.put(packet.flag);
        bb.put(packet.msgType);
        bb.put(packet.reserved);
        bb.put(packet.status);
        bb.put(packet.destMac);
        bb.put(packet.mac);
        bb.put(packet.lengthBytes);
        bb.put(packet.sequence);
        bb.put(packet.deviceType);
        bb.put(packet.deviceId);
        bb.put(packet.command);
        bb.put(packet.payload);
        // flip sets the limit to the bytes written and the position back to zero, so get copies
        // all of them into newPayload. Without it, get would start at the end and throw.
        bb.flip();
        bb.get(newPayload);
        // clear only resets position and limit; the buffer is not used again after this.
        bb.clear();
        sendDataText.setText(BitUtil.bytesToHex(newPayload));
        // The TCP checkbox picks the transport; the UDP checkbox is read only on the other branch.
        if (tcpCheckBox.isChecked()) {
            // The port field must hold a decimal integer from 0 to 65535 (the send thread throws
            // on a port past that); anything else ends the send with a status line. onCreate
            // prefills 28536.
            int port;
            try {
                port = Integer.parseInt(tcpPortEdit.getText().toString());
            } catch (NumberFormatException e) {
                port = -1;
            }
            // Example: "28536" parses to 28536 and passes. "70000" fails the upper bound, and
            // "abc" becomes -1 and fails the lower one; both close the dialog and stop here.
            if (port < 0 || port > 65535) {
                hud.dismiss();
                statusText.setText("TCP端口无效");
                return;
            }
            // The frame goes to apHost at the chosen port. The callback's type parameter makes the
            // reply arrive as a parsed Packet, and 10 is the final argument.
            SocketRequester.getInstance().send(NetConfig.getConfig().apHost, port, sendData, new
                    SocketRequester
                    .ResultCallback<MessageParser.Packet>() {

                        @Override
                        public void onSuccess(MessageParser.Packet reply) {
                            // The dialog is closed before anything else, so it goes away even if
                            // building the dump below throws.
                            hud.dismiss();
                            statusText.setText("TCP收到网关回复");
                            // Shows the reply's destMac and then its mac as hex, under the two
                            // labels as written.
                            macText.setText("源mac地址:" + BitUtil.bytesToHex(reply.destMac) + "   目的mac地址" +
                                    ":" + BitUtil
                                    .bytesToHex(reply.mac));
                            // The reply dump includes resultBytes between command and payload.
                            int length = reply.flag.length + reply.msgType.length +
                                    reply.reserved.length + reply.status.length + reply
                                    .destMac
                                    .length + reply.mac.length + reply.lengthBytes.length +
                                    reply.sequence.length + reply.deviceType.length +
                                    reply.deviceId.length + reply.command.length + reply
                                    .resultBytes
                                    .length + reply
                                    .payload.length;
                            // Same buffer copy as for the sent frame, but sized and filled with
                            // resultBytes included, so the dump lists every reply field in order.
                            byte[] replyBytes = new byte[length];
                            ByteBuffer by = ByteBuffer.allocate(length);
                            by.put(reply.flag);
                            by.put(reply.msgType);
                            by.put(reply.reserved);
                            by.put(reply.status);
                            by.put(reply.destMac);
                            by.put(reply.mac);
                            by.put(reply.lengthBytes);
                            by.put(reply.sequence);
                            by.put(reply.deviceType);
                            by.put(reply.deviceId);
                            by.put(reply.command);
                            by.put(reply.resultBytes);
                            by.put(reply.payload);
                            by.flip();
                            by.get(replyBytes);
                            by.clear();
                            reviewDataText.setText(BitUtil.bytesToHex(replyBytes));
                        }

                        @Override
                        public void onError(Integer code) {
                            hud.dismiss();
                            // The error code is appended to the status line; only this TCP path
                            // shows it.
                            statusText.setText("TCP超时没收到网关回复数据" + code.intValue());
                        }
                    }, 10);

        } else {
            // Without the TCP box checked, the frame goes to the same address at the configured
            // UDP port (productId), with the UDP checkbox state as the last argument.
            NetSender.sendWithSession(sendData, sequence, new ResultCallback() {
                @Override
                public void onResult(Object tag, MessageParser.Packet reply) {
                    // The UDP reply handler does the same work as the TCP one, with its own status
                    // text.
                    hud.dismiss();
                    statusText.setText("收到网关回复");
                    macText.setText("源mac地址:" + BitUtil.bytesToHex(reply.destMac) + "   目的mac地址:" + BitUtil
                            .bytesToHex(reply.mac));
                    // Includes resultBytes, like the TCP reply dump, so the array holds every
                    // reply field.
                    int length = reply.flag.length + reply.msgType.length + reply.reserved.length +
                            reply.status.length + reply.destMac.length + reply.mac.length + reply
                            .lengthBytes
                            .length + reply.sequence.length + reply.deviceType.length + reply
                            .deviceId.length + reply.command.length + reply.resultBytes.length + reply
                            .payload.length;
                    byte[] replyBytes = new byte[length];
                    ByteBuffer by = ByteBuffer.allocate(length);
                    by.put(reply.flag);
                    by.put(reply.msgType);
                    by.put(reply.reserved);
                    by.put(reply.status);
                    by.put(reply.destMac);
                    by.put(reply.mac);
                    by.put(reply.lengthBytes);
                    by.put(reply.sequence);
                    by.put(reply.deviceType);
                    by.put(reply.deviceId);
                    by.put(reply.command);
                    by.put(reply.resultBytes);
                    by.put(reply.payload);
                    by.flip();
                    by.get(replyBytes);
                    by.clear();
                    reviewDataText.setText(BitUtil.bytesToHex(replyBytes));
                }

                @Override
                public void onFailure(Integer code) {
                    hud.dismiss();
                    // Unlike the TCP error path, this message leaves out the failure code.
                    statusText.setText("超时没收到网关回复数据");
                }
            }, 10, NetConfig.getConfig().apHost, NetConfig.getConfig().productId, udpCheckBox.isChecked());
        }
    }

    /**
     * Hands off to the system Wi-Fi picker through the implicit PICK_WIFI_NETWORK action. If no
     * activity on the device handles it, startActivity throws ActivityNotFoundException.
     */
    private void openWifiSettings() {
        Intent wifiSettingsIntent = new Intent();
        wifiSettingsIntent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(wifiSettingsIntent);
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by resource id; any other id falls through with no action.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.wifi_set_text:
                openWifiSettings();
                break;
            case R.id.bottom_layout:
                sendSearchPacket();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_modal_test_activity);
        initViews();
        // The prefill comes after initViews because tcpPortEdit is null until then.
        tcpPortEdit.setText("28536");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes this activity out of the UdpService listener collection when the screen is
        // destroyed.
        UdpService.getInstance().getListeners().remove(this);
    }

}

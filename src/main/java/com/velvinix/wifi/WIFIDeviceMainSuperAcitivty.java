/*
 * Base screen for a single gateway. It closes at once when GatewayCache has no current gateway;
 * otherwise it binds the shared header views, shows the device name and a share badge, calls
 * refreshView and starts listening for a local gateway-change broadcast. Subclasses override
 * initViews, which must set the content view before calling super because onCreate never sets one,
 * and refreshView, which runs on create and again on each broadcast. The edit button opens
 * WIFIInfoActivity with request code 1, and its result either closes this screen or refreshes the
 * title.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.velvinix.MyApplication;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;

public class WIFIDeviceMainSuperAcitivty extends Activity implements
        View.OnClickListener {

    protected FontTextView backButton;

    protected FontTextView editButton;

    protected TextView titleText;

    protected LinearLayout offlineLayout;

    protected ImageView shareTag;

    /**
     * Skips the refresh when the gateway has been cleared, so refreshView overrides can read the
     * current gateway without their own null check.
     */
    private BroadcastReceiver gatewayChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (GatewayCache.getInstance().getCurrentGateway() == null) {
                return;
            }
            refreshView();
        }
    };

    /**
     * The receiver listens for the "com.velvinix.gw.change" action.
     */
    private void registerGatewayReceiver() {
        // Unregistering first leaves a single registration even if this method runs more than
        // once; LocalBroadcastManager ignores a request to unregister a receiver it does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                gatewayChangeReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                gatewayChangeReceiver,
                new IntentFilter("com.velvinix.gw.change"));
    }

    /**
     * Has no default behaviour. It is called from onCreate after initViews and again from
     * gatewayChangeReceiver, so an override may run many times and should set every view state it
     * owns on each call.
     */
    protected void refreshView() {

    }

    protected void sendSwitchCommand(int status, final Gateway gw) {
        // A fresh sequence id is encoded into the switch frame, and the same id is handed to
        // NetSender alongside it.
        short mSeqId = FrameCodec.nextSequence();
        byte[] packet = Gateway.gatewaySwithController(mSeqId, gw, status);
        // local mode talks to the gateway directly, otherwise the command goes through the server
        if (MyApplication.instance.userInfo.isLearned()) {
            SocketRequester.getInstance().send(gw.getIp(), Gateway.LAN_TCP_PORT, packet,
                    new SocketRequester.ResultCallback<MessageParser.Packet>() {
                        @Override
                        public void onSuccess(MessageParser.Packet o) {
                        }

                        @Override
                        public void onError(Integer code) {
                            AppUtils.showToast(
                                    com.velvinix.wifi.WIFIDeviceMainSuperAcitivty.this,
                                    getString(R.string.TS_设备无应答));

                        }
                    }, 5);
        } else {
            NetSender.sendToGateway(packet, mSeqId, new ResultCallback() {
                @Override
                public void onResult(Object response, MessageParser.Packet packet) {

                }

                @Override
                public void onFailure(Integer error) {
                    AppUtils.showToast(
                            com.velvinix.wifi.WIFIDeviceMainSuperAcitivty.this,
                            getString(R.string.TS_设备无应答));

                }

            }, 5, gw);
        }
    }

    protected void initViews() {
        backButton = findViewById(R.id.back);
        editButton = findViewById(R.id.edit);
        offlineLayout = findViewById(R.id.wifi_offline_layout);
        titleText = findViewById(R.id.page_title_text);
        shareTag = findViewById(R.id.share_tag);
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the edit button in onClick. Result code 2 closes this screen,
        // result code 1 re-reads the device name into the title, and any other pair is ignored.
        if (requestCode == 1 && resultCode == 2) {
            finish();
        }
        if (requestCode == 1 && resultCode == 1) {
            titleText.setText(GatewayCache.getInstance()
                    .getCurrentGateway().getDev().getDeviceName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();

                break;
            case R.id.edit:
                Intent infoIntent = new Intent(this, WIFIInfoActivity.class);
                startActivityForResult(infoIntent, 1);

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GatewayCache.getInstance().getCurrentGateway() == null) {
            finish();
            return;
        }
        initViews();
        Gateway gw = GatewayCache.getInstance().getCurrentGateway();
        titleText.setText(gw.getDev().getDeviceName());

        // getShareFlag yields a boxed value, so it is null-checked before the comparison. 1 and 2
        // select the share_to and share_from badges, and anything else, including null, hides the
        // badge.
        if (gw.getDev().getShareFlag() != null
                && gw.getDev().getShareFlag() == 1) {
            shareTag.setVisibility(View.VISIBLE);
            shareTag.setImageDrawable(getResources().getDrawable(
                    R.drawable.share_to));
        } else if (gw.getDev().getShareFlag() != null
                && gw.getDev().getShareFlag() == 2) {
            shareTag.setVisibility(View.VISIBLE);
            shareTag.setImageDrawable(getResources().getDrawable(
                    R.drawable.share_from));
        } else {
            shareTag.setVisibility(View.GONE);
        }

        // The first paint comes from this direct call before the receiver is registered, so it
        // does not depend on a broadcast arriving.
        refreshView();
        registerGatewayReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerGatewayReceiver. If onCreate returned early, nothing was registered,
        // and this call has no effect.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                gatewayChangeReceiver);
    }

}

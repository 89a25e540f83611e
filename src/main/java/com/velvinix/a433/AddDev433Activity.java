/*
 * Base screen for pairing and testing one 433 RF device. onCreate picks the gateway and device
 * from the launching intent, then calls initViews; each subclass overrides initViews to set its
 * own layout first. Subclasses handle clicks in onClick and send on/off codes through
 * sendRfCommand. A reply sets paired, which decides whether leaving needs confirmation.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.velvinix.activity.DevWiFiListFragment;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

/**
 * 父类activity，所有通讯设备通用部分
 */
public class AddDev433Activity extends Activity implements View.OnClickListener{
    protected Gateway gateway; // 添加设备的网关
    protected RFDev rfDev; // 添加/选中设备

    protected FontTextView backButton;
    protected FontTextView helpButton;
    protected TextView roomName;
    protected TextView helpText;
    protected TextView pairTextView;
    protected RelativeLayout testLayout;
    protected ImageView onButton;
    protected ImageView offButton;
    protected LinearLayout bottomLayout;

    protected int mode=0;//为0且未学习成功时，退出需确认
    protected boolean paired=false;//是否学习成功，成功后测试界面显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves mode at 0, the case in which subclasses ask before leaving an
        // unpaired device.
        mode=getIntent().getIntExtra("isRevice",0);
        // section, poi 为列表选项在列表中位置 gateway:设备所在的网关
        // position: 列表中位置 rfDev：设备
        int section = getIntent().getIntExtra("section", -1);
        int poi = getIntent().getIntExtra("poi", -1);
        int position = getIntent().getIntExtra("position", -1);
        // Either position, or both section and poi, must be set. Otherwise the screen shows an
        // error toast and closes without calling initViews, so the view fields stay null.
        if((poi!=-1 && section!=-1) || position != -1){
            if (position>=0){
                gateway = GatewayCache.getInstance().getCurrentGateway();
                // Here the gateway is always the current one, and position indexes RfDataCache's
                // getRfDevs list.
                rfDev = RfDataCache.getInstance().getRfDevs().get(position);
            }else{
                // With no position, section indexes the gateways held by the list fragment's
                // shared adapter, and poi indexes that gateway's own device list.
                gateway = DevWiFiListFragment.adapter.getGateways().get(section);
                rfDev = gateway.getRfDevs().get(poi);
            }

            // initViews must run before roomName is used, since that field is only assigned there.
            initViews();
            roomName.setText(rfDev.getName());
        } else {
            AppUtils.showToast(this, getString(R.string.TS_未知错误));
            finish();
        }
    }

    // 发送无线开关码
    protected void sendRfCommand(final int ctrlcode, final boolean isTest){

        // The same sequence number goes into the built frame and to sendAuto, so the reply can be
        // matched to this request.
        short seq = FrameCodec.nextSequence();
        NetSender.sendAuto(RFDev.getSendDevController(rfDev.getId(),
                ctrlcode, seq, gateway), seq, // 发送seq
                new ResultCallback() { // 回调处理
                    @Override
                    public void onResult(Object result, MessageParser.Packet ret) {
                        // Any reply counts as a successful pairing. isTest is true only for the
                        // pair button, which then reveals the on/off test layout.
                        paired=true;
                        if (isTest){
                            testLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Integer seq) {
                        AppUtils.showToast(AddDev433Activity.this, getString(R.string.TS_设备无应答));
                    }
                }, 10, gateway, NetSender.Transport.AUTO,
                false);
    }

    /**
     * Looks views up in the current layout, so an override must call setContentView before calling
     * this.
     */
    protected void initViews(){
        backButton = findViewById(R.id.back);
        helpButton = findViewById(R.id.help);
        roomName = findViewById(R.id.room_name);
        helpText = findViewById(R.id.help_text);
        pairTextView = findViewById(R.id.pair_text_view);
        testLayout = findViewById(R.id.test_layout);
        onButton = findViewById(R.id.on);
        offButton = findViewById(R.id.off);
        bottomLayout = findViewById(R.id.bottom_layout);

        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        helpText.setOnClickListener(this);
        pairTextView.setOnClickListener(this);
        onButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
    }

    /**
     * Left empty so subclasses can call super.onClick and handle view ids in their own switch.
     */
    @Override
    public void onClick(View v) {

    }
}

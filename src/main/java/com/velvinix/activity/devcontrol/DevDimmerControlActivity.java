/*
 * Dimmer screen with eight fixed brightness buttons plus on and off. Buttons cmd_3 to cmd_10 send
 * MD_LV1 to MD_LV8 through sendLevel, while on and off send MD_ON and MD_OFF through the inherited
 * sendCmd. Every click also swaps the level picture and the control background at once, without
 * waiting for the reply. The screen does not read the device's current level, so it always opens
 * showing the off images.
 */
package com.velvinix.activity.devcontrol;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

public class DevDimmerControlActivity extends DevControlActivity implements View.OnClickListener {
    private ImageView levelImage;
    private LinearLayout ctrl;
    private TextView cmd3;
    private TextView cmd4;
    private TextView cmd5;
    private TextView cmd6;
    private TextView cmd7;
    private TextView cmd8;
    private TextView cmd9;
    private TextView cmd10;
    private ImageView on;
    private ImageView off;

    /**
     * Works like sendCmd but builds the frame with getSendDevControllerLed and a level code.
     * Success only closes the dialog, and the images already swapped are not reset on failure.
     */
    private void sendLevel(int level) {
        short seq = FrameCodec.nextSequence();
        byte[] out = RFDev.getSendDevControllerLed(dev.getId(), level, seq, gateway);
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;
        NetSender.sendAuto(out, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessageOr(errorCode, getString(R.string.TS_设备无应答)));
            }
        }, 5, gateway, NetSender.Transport.AUTO, false);
    }

    @Override
    protected void initViews() {
        // The layout is set before super.initViews() so the shared lookups find their views in it.
        setContentView(R.layout.dimmer_control_new);
        super.initViews();
        levelImage = findViewById(R.id.pic_imageView);
        ctrl = findViewById(R.id.ctrl);
        cmd3 = findViewById(R.id.cmd_3);
        cmd4 = findViewById(R.id.cmd_4);
        cmd5 = findViewById(R.id.cmd_5);
        cmd6 = findViewById(R.id.cmd_6);
        cmd7 = findViewById(R.id.cmd_7);
        cmd8 = findViewById(R.id.cmd_8);
        cmd9 = findViewById(R.id.cmd_9);
        cmd10 = findViewById(R.id.cmd_10);
        on = findViewById(R.id.on);
        off = findViewById(R.id.off);

        cmd3.setOnClickListener(this);
        cmd4.setOnClickListener(this);
        cmd5.setOnClickListener(this);
        cmd6.setOnClickListener(this);
        cmd7.setOnClickListener(this);
        cmd8.setOnClickListener(this);
        cmd9.setOnClickListener(this);
        cmd10.setOnClickListener(this);

        // on has its own listener instead of going through onClick, and it shows the same pair of
        // images as the top level, level8 with ctrl_8.
        on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCmd(RFDevUtil.MD_ON);
                levelImage.setImageResource(R.drawable.level8);
                ctrl.setBackgroundResource(R.drawable.ctrl_8);
            }
        });

        // off shows level9 with ctrl_0, the same pair the screen starts with.
        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCmd(RFDevUtil.MD_OFF);
                levelImage.setImageResource(R.drawable.level9);
                ctrl.setBackgroundResource(R.drawable.ctrl_0);
            }
        });

        // The screen starts on the off pictures whatever the device's status is.
        levelImage.setImageResource(R.drawable.level9);
        ctrl.setBackgroundResource(R.drawable.ctrl_0);
    }

    @Override
    public void onClick(View v) {
        // super.onClick handles the shared ids first. cmd_3 to cmd_10 are not among them, so each
        // of those clicks reaches exactly one branch below.
        super.onClick(v);
        switch (v.getId()) {
            // The mapping is offset by two: cmd_n sends MD_LV(n-2) and shows level(n-2) with
            // ctrl_(n-2). For example, cmd_5 sends MD_LV3 and shows level3 and ctrl_3.
            case R.id.cmd_3:
                sendLevel(RFDevUtil.MD_LV1);
                levelImage.setImageResource(R.drawable.level1);
                ctrl.setBackgroundResource(R.drawable.ctrl_1);
                break;
            case R.id.cmd_4:
                sendLevel(RFDevUtil.MD_LV2);
                levelImage.setImageResource(R.drawable.level2);
                ctrl.setBackgroundResource(R.drawable.ctrl_2);
                break;
            case R.id.cmd_5:
                sendLevel(RFDevUtil.MD_LV3);
                levelImage.setImageResource(R.drawable.level3);
                ctrl.setBackgroundResource(R.drawable.ctrl_3);
                break;
            case R.id.cmd_6:
                sendLevel(RFDevUtil.MD_LV4);
                levelImage.setImageResource(R.drawable.level4);
                ctrl.setBackgroundResource(R.drawable.ctrl_4);
                break;
            case R.id.cmd_7:
                sendLevel(RFDevUtil.MD_LV5);
                levelImage.setImageResource(R.drawable.level5);
                ctrl.setBackgroundResource(R.drawable.ctrl_5);
                break;
            case R.id.cmd_8:
                sendLevel(RFDevUtil.MD_LV6);
                levelImage.setImageResource(R.drawable.level6);
                ctrl.setBackgroundResource(R.drawable.ctrl_6);
                break;
            case R.id.cmd_9:
                sendLevel(RFDevUtil.MD_LV7);
                levelImage.setImageResource(R.drawable.level7);
                ctrl.setBackgroundResource(R.drawable.ctrl_7);
                break;
            case R.id.cmd_10:
                sendLevel(RFDevUtil.MD_LV8);
                levelImage.setImageResource(R.drawable.level8);
                ctrl.setBackgroundResource(R.drawable.ctrl_8);
                break;
        }
    }
}

/*
 * Dimmer screen driven by a seek bar plus on and off buttons. Releasing the bar at 0 sends MD_OFF
 * through sendCmd; any other position is sent as the level through sendLevel, which sets the
 * device's status only after the gateway replies. The on and off buttons set the status at once,
 * move the bar to 8 or 0, and send MD_ON or MD_OFF.
 */
package com.velvinix.activity.devcontrol;

import android.app.Activity;
import android.view.View;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class DevNewDimmerControlActivity extends DevControlActivity {
    private FontTextView on;
    private FontTextView off;
    private IndicatorSeekBar seekBar;

    /**
     * The status follows the confirmed level: 0 gives 2 and anything else gives 1. The seek
     * listener never passes 0 here, so success from that path sets 1.
     */
    private void sendLevel(final int level) {
        short seq = FrameCodec.nextSequence();
        byte[] out = RFDev.getSendDevControllerLed(dev.getId(), level, seq, gateway);
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;
        NetSender.sendAuto(out, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
                if (level == 0) {
                    dev.setStatus((byte) 2);
                } else {
                    dev.setStatus((byte) 1);
                }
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
        setContentView(R.layout.new_dimmer_control_new);
        super.initViews();
        on = findViewById(R.id.on);
        off = findViewById(R.id.off);
        seekBar = findViewById(R.id.liangdu_bar);

        on.setOnClickListener(this);
        off.setOnClickListener(this);
        // Only the release is acted on, so one drag sends one request rather than one per step.
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {

            }

            // Level 0 switches the dimmer off, any other level is sent as brightness
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                // The bar's integer position is sent directly as the level. For example, a release
                // at 5 sends level 5 and sets status 1 once the gateway confirms.
                int level = indicatorSeekBar.getProgress();
                if (level == 0) {
                    dev.setStatus((byte) 2);
                    sendCmd(RFDevUtil.MD_OFF);
                } else {
                    sendLevel(level);
                }
            }
        });

        // The bar starts at 0 regardless of the device's real state.
        seekBar.setProgress(0.0F);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.on:
                // Unlike sendLevel, the status is set before sending, so it stays at 1 even if
                // MD_ON fails.
                dev.setStatus((byte) 1);
                seekBar.setProgress(8.0F);
                sendCmd(RFDevUtil.MD_ON);
                break;
            case R.id.off:
                dev.setStatus((byte) 2);
                seekBar.setProgress(0.0F);
                sendCmd(RFDevUtil.MD_OFF);
                break;
        }
    }
}

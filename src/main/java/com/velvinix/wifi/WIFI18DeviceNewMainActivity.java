/*
 * Main screen for a type-18 gateway. It draws a door image from the gateway's cached status
 * parameters, opens the timer, countdown, log and alarm-setting screens, and sends a control
 * command when the image is tapped. initViews draws the cached state right away, then queryStatus
 * asks the gateway for fresh status. Status and parameters are stored on the shared Gateway object
 * before the image is redrawn. isSending and lastClickTime together limit how often control
 * requests go out. refreshView reads two parameter bytes to choose between the normal images and
 * the error image with its message.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.velvinix.activity.alarm.AlarmRunLogActivity;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import pl.droidsonroids.gif.GifImageView;

public class WIFI18DeviceNewMainActivity extends WIFIDeviceMainSuperAcitivty {

    private LinearLayout timerTaskLayout;
    private LinearLayout countdownTaskLayout;
    private LinearLayout logsLayout;
    private LinearLayout alarmLayout;

    private GifImageView controllerImage;

    private TextView statusText;

    /**
     * Set only when a control reply with a payload of at least three bytes is handled. onClick
     * ignores image taps for 5000 ms after that. Its starting value of 0 means the first tap is
     * never blocked.
     */
    private long lastClickTime=0l;

    /**
     * True while a control request is waiting for its reply. It is cleared in both callbacks, so a
     * second tap in the meantime sends nothing.
     */
    private boolean isSending=false;

    /**
     * Asks the gateway for its status. isCheckGWSwitchStatus is cleared whether the request fails
     * or succeeds.
     */
    private void queryStatus(){
        final Gateway gw= GatewayCache.getInstance().getCurrentGateway();
        short seq = FrameCodec.nextSequence();
        byte[] request=Gateway.gatewaySwithStatus(seq,gw);

        NetSender.sendToGateway(request, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                gw.isCheckGWSwitchStatus=false;
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                gw.isCheckGWSwitchStatus=false;
                // For type 18, a payload shorter than three bytes is dropped without updating or
                // redrawing. Otherwise the status and the parameters derived from the payload are
                // both stored. Other types store only the first payload byte as the status.
                if(gw.getType()==18) {
                    byte[] payload=packet.payload;
                    if(payload.length<3){
                        return;
                    }
                    gw.setStatus(BitUtil.unsignedByteToInt(payload[0]));
                    gw.setStatusParam(gw.getStatusParamByData(payload));
                }else{
                    gw.setStatus(BitUtil.unsignedByteToInt(packet.payload[0]));
                }
                refreshGarageIcon();
            }
        }, 3, gw);
    }


    /**
     * Hides the error text and chooses the open or closed image from the first parameter byte
     * alone. Any value other than GW_PARAM_OPEN shows the closed image.
     */
    private void refreshGarageIcon(){
        statusText.setVisibility(View.GONE);
        Gateway currentGateway = GatewayCache.getInstance().getCurrentGateway();
        if(currentGateway==null){

            return;
        }

        int deviceParam=BitUtil.unsignedByteToInt(currentGateway.getStatusParam()[0]);

        if(deviceParam==GatewayUtil.GW_PARAM_OPEN){
            controllerImage.setImageResource(R.drawable.new_wifi_garage_open);
        }else{
            controllerImage.setImageResource(R.drawable.new_wifi_garage_close);
        }

    }


    private void openCountdownTasks() {
        Intent i = new Intent(this, CountdownTimeTaskAddActivity.class);
        startActivity(i);
    }

    private void openAlarmSettings() {
        Intent i = new Intent(this, WIFI18AlarmSettingActivity.class);
        startActivity(i);
    }

    private void openAlarmLogs() {
        Intent i = new Intent(this, AlarmRunLogActivity.class);
        startActivity(i);
    }

    private void openTimerTasks() {

        Intent i = new Intent(this, TimerTaskListActivity.class);
        startActivity(i);
    }

    @Override
    protected void refreshView(){
        statusText.setVisibility(View.GONE);
        // The offline banner follows the gateway's online flag. onClick also checks the banner to
        // ignore taps.
        if(!GatewayCache.getInstance().getCurrentGateway().isCheckOnline()){
            offlineLayout.setVisibility(View.VISIBLE);
        }else{
            offlineLayout.setVisibility(View.GONE);
        }
        byte[] values = GatewayCache.getInstance().getCurrentGateway().getStatusParam();
        // With fewer than two parameter bytes, the state can't be checked, so the open image is
        // shown.
        if(values.length<2){
            controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_garage_open));
            return;
        }
        int s0 = BitUtil.unsignedByteToInt(values[0]);
        int s1 = BitUtil.unsignedByteToInt(values[1]);

        // The first byte gives the open or closed state. A second byte of exactly 1 shows that
        // state normally. Any other second-byte value shows the error image and an error message
        // that differs for the open and closed cases.
        if(s0==GatewayUtil.GW_PARAM_OPEN){
            if(s1==1){
                controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_garage_open));
            }else{
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(this.getString(R.string.CKGJ_车库门关闭异常));
                controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_garage_error));
            }
        }else{
            if(s1==1){
                controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_garage_close));
            }else{
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(this.getString(R.string.CKGJ_车库开启异常));
                controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_garage_error));
            }
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.new_wifi_device_18_main_activity);

        super.initViews();

        timerTaskLayout=findViewById(R.id.timer_task_layout);
        countdownTaskLayout=findViewById(R.id.countdown_task_layout);
        logsLayout=findViewById(R.id.logs_layout);
        alarmLayout=findViewById(R.id.gaojing_layout);

        controllerImage=findViewById(R.id.wifi_controller_img);

        statusText=findViewById(R.id.status_text);

        timerTaskLayout.setOnClickListener(this);
        countdownTaskLayout.setOnClickListener(this);
        logsLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        controllerImage.setOnClickListener(this);

        // Draws the cached state first so the screen is not blank, then asks for fresh status that
        // redraws when it arrives.
        refreshGarageIcon();
        queryStatus();
    }

    private Activity self=this;

    protected void sendControl(final Gateway gw){
        if(isSending){
            return;
        }
        isSending=true;
        short seq = FrameCodec.nextSequence();
        // Sends GW_PARAMS with a two-byte zero argument. The reply carries the new state, which is
        // handled the same way as a type-18 status reply.
        byte[] request=Gateway.gatewayRGBController(seq,gw,GatewayUtil.GW_PARAMS,new byte[]{0,0});
        NetSender.sendToGateway(request, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                isSending=false;
                AppUtils.showToast(self,self.getString(R.string.TS_设备无应答));
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                isSending=false;
                byte[] payload=packet.payload;
                if(payload.length<3){
                    return;
                }

                gw.setStatus(BitUtil.unsignedByteToInt(payload[0]));
                gw.setStatusParam(gw.getStatusParamByData(payload));

                // The 5-second tap lockout starts only here. A failure or a short payload leaves
                // it unchanged, so the user can retry at once.
                lastClickTime = System.currentTimeMillis();

                // Plays the open or close animation according to the first parameter byte after
                // the command.
                if(BitUtil.unsignedByteToInt(gw.getStatusParam()[0])==GatewayUtil.GW_PARAM_OPEN){
                    controllerImage.setImageResource(R.drawable.new_wifi_control_open_gif);
                }else {
                    controllerImage.setImageResource(R.drawable.new_wifi_control_close_gif);
                }
            }
        }, 3, gw);
    }



    @Override
    public void onClick(View v) {
        // The superclass gets the tap first. The taps below are then all ignored while the offline
        // banner is visible.
        super.onClick(v);
        if(offlineLayout.getVisibility()==View.VISIBLE){
            return;
        }
        switch (v.getId()){
            case R.id.timer_task_layout:
                openTimerTasks();
                break;
            case R.id.countdown_task_layout:
                openCountdownTasks();
                break;
            case R.id.logs_layout:
                openAlarmLogs();
                break;
            case R.id.gaojing_layout:
                openAlarmSettings();
                break;
            case R.id.wifi_controller_img:
                long now = System.currentTimeMillis();
                // Example: if a reply was handled at time t, a tap at t+3000 is ignored and a tap
                // at t+5000 goes through. sendControl adds its own guard while a request is
                // pending.
                if(lastClickTime>0 && now-lastClickTime<5000){
                    return;
                }
                statusText.setVisibility(View.GONE);
                sendControl(GatewayCache.getInstance().getCurrentGateway());
                break;
        }
    }
}

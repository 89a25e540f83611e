/*
 * Main screen for an alarm gateway. It has lock and unlock images plus rows that open the
 * RF-device, alarm-setting, log and timer-task screens. initViews asks for the alarm info only
 * when the gateway is online. The info reply replaces alarm, and refreshView redraws the images
 * from its state byte. A lock or unlock sends the new state and updates alarm only after the
 * gateway replies. Until an info or control reply arrives, only the offline banner is drawn.
 */
package com.velvinix.wifi;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Alarm;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.activity.WIFIRFLinkMainActivity;
import com.velvinix.activity.alarm.AlarmLogActivity;
import com.velvinix.activity.alarm.AlarmWIFISettingActivity;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

public class WIFIAlarmDeviceNewMainActivity extends WIFIDeviceMainSuperAcitivty {

    private ImageView lockImage;
    private ImageView unlockImage;

    private LinearLayout rfDeviceLayout;
    private LinearLayout alarmSetLayout;
    private LinearLayout logsLayout;
    private LinearLayout timeLayout;

    /**
     * Null until queryAlarmInfo or a lock or unlock gets a reply. Until then, refreshView draws
     * nothing but the offline banner.
     */
    private Alarm alarm;

    /**
     * Narrows the state to one byte with BitUtil.shortToByte. That same byte is sent in the
     * request and then stored locally when the reply comes back.
     */
    private void setAlarmState(final short alarmState){
        short seq = FrameCodec.nextSequence();
        byte[] request= Alarm.alarm(seq, GatewayCache.getInstance().getCurrentGateway(),BitUtil.shortToByte(alarmState));
        final KProgressHUD waitDialog=AppUtils.createWaitDialog(this);
        final WIFIAlarmDeviceNewMainActivity self=this;
        NetSender.sendToGateway(request, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self,DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                waitDialog.dismiss();
                // The local state changes only after the device confirms. On failure the images
                // keep the old state. With no info reply yet, the confirmed state starts it.
                if(alarm==null){
                    alarm=new Alarm();
                }
                alarm.setAlarm(BitUtil.shortToByte(alarmState));
                refreshView();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Replaces alarm with the object parsed from the reply. On failure, alarm keeps its previous
     * value, which may be null, and an error toast is shown.
     */
    private void queryAlarmInfo(){
        short seq = FrameCodec.nextSequence();
        byte[] request= Alarm.getInfoData(seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD waitDialog=AppUtils.createWaitDialog(this);
        final WIFIAlarmDeviceNewMainActivity self=this;
        NetSender.sendToGateway(request, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self,DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                waitDialog.dismiss();
                alarm= Alarm.getAlarm(packet);
                refreshView();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void openAlarmLog(){
        Intent i = new Intent(this, AlarmLogActivity.class);
        startActivity(i);
    }

    private void openRfLink(){
        Intent i = new Intent(this, WIFIRFLinkMainActivity.class);
        startActivity(i);
    }

    private void openAlarmSettings(){
        Intent i=new Intent(this,AlarmWIFISettingActivity.class);
        startActivity(i);
    }

    private void openTimerTaskList(){
        Intent i = new Intent(this, com.velvinix.wifi.alarmtimer.TimerTaskListActivity.class);
        startActivity(i);
    }

    @Override
    protected void refreshView(){
        if(!GatewayCache.getInstance().getCurrentGateway().isCheckOnline()){
            offlineLayout.setVisibility(View.VISIBLE);
        }else{
            offlineLayout.setVisibility(View.GONE);
        }
        if(alarm==null){
            return;
        }
        // The state byte is read unsigned. Exactly 0 selects the lock_n and unlock_s images; any
        // other value selects the plain lock and unlock images.
        int alarmState= BitUtil.unsignedByteToInt(alarm.getAlarm());
        if(alarmState==0){
            lockImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_lock_n));
            unlockImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_unlock_s)) ;
        }else{
            lockImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_lock));
            unlockImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_unlock)) ;
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.new_wifi_alarm_device_main_activity);

        super.initViews();

        lockImage=findViewById(R.id.wifi_controller_lock);
        unlockImage=findViewById(R.id.wifi_controller_unlock);

        rfDeviceLayout=findViewById(R.id.rfdev_layout);
        alarmSetLayout=findViewById(R.id.alarm_set_layout);
        logsLayout=findViewById(R.id.logs_layout);
        timeLayout=findViewById(R.id.time_layout);

        lockImage.setOnClickListener(this);
        unlockImage.setOnClickListener(this);

        rfDeviceLayout.setOnClickListener(this);
        alarmSetLayout.setOnClickListener(this);
        logsLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        // When the gateway is offline, no query is sent, so alarm stays null and refreshView draws
        // only the banner.
        if(GatewayCache.getInstance().getCurrentGateway().isCheckOnline()){
            queryAlarmInfo();
        }

    }

    @Override
    public void onClick(View v) {
        // The superclass handles the tap first. The rest is ignored while the offline banner is
        // visible.
        super.onClick(v);
        if(offlineLayout.getVisibility()==View.VISIBLE){
            return;
        }
        switch (v.getId()){
            // There is no throttle here, so each tap sends its own request and shows its own wait
            // dialog.
            case R.id.wifi_controller_lock:
                setAlarmState((short)GatewayUtil.GW_LOCK);
                break;
            case R.id.wifi_controller_unlock:
                setAlarmState((short)GatewayUtil.GW_UNLOCK);
                break;
            case R.id.rfdev_layout:
                openRfLink();
                break;
            case R.id.alarm_set_layout:
                openAlarmSettings();
                break;
            case R.id.logs_layout:
                openAlarmLog();
                break;
            case R.id.time_layout:
                openTimerTaskList();
                break;
        }
    }
}

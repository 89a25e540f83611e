/*
 * Shows and changes the alarm settings of the gateway selected in GatewayCache: whether it is
 * armed, and whether alarms go out by push and by email. onCreate binds the views and then
 * loadAlarm fetches the state into the shared alarm field. refreshViews paints that field, and
 * later requests read it or update it. The lock and unlock icons send a new armed state through
 * sendAlarmState, and each checkbox sends a new alarm type through editAlarmType. Every request
 * takes a fresh sequence number and shows a wait dialog until the gateway answers; a failure
 * becomes a toast built from the error code.
 */
package com.velvinix.activity.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.core.net.ResultCallback;
import com.core.net.NetSender;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Alarm;
import com.core.net.model.GatewayCache;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

/**
 * 报警设置,报警类型(推送，邮件)
 */
public class AlarmInfiWifiActivity extends Activity implements View.OnClickListener {

    private ImageView backButton;

    private FontTextView lockIcon;

    private FontTextView unlockIcon;

    private CheckBox pushCheckBox;

    private CheckBox emailCheckBox;

    /**
     * Null until loadAlarm succeeds. It holds the armed state and the alarm type bits that
     * refreshViews reads, and it is changed locally only after the gateway accepts a change.
     */
    private Alarm alarm;

    /**
     * Sends the armed state: 1 from the lock icon, 0 from the unlock icon. The request goes out
     * whether or not alarm has been loaded; only the local update in the result handler depends on
     * it.
     */
    private void sendAlarmState(final short value) {
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = Alarm.alarm(seq, GatewayCache.getInstance().getCurrentGateway(),
                BitUtil.shortToByte(value));
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmInfiWifiActivity.this);
        final Activity activity = AlarmInfiWifiActivity.this;
        NetSender.sendToGateway(bytes, seq, new ResultCallback() {

            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                hud.dismiss();
                // Without a loaded alarm (its load failed) there is no model to update.
                if (alarm == null) {
                    return;
                }
                // Stored in encoded form because refreshViews reads it back through
                // unsignedByteToInt.
                alarm.setAlarm(BitUtil.shortToByte(value));
                refreshViews();
            }

            @Override
            public void onFailure(Integer errorCode) {
                hud.dismiss();
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Writes a new alarm type and carries the currently known armed state, so the edit changes
     * only the type. Callers must make sure alarm is non-null, as both checkbox listeners do.
     * checkBox is the box the user tapped, and by now it already shows the new value.
     */
    private void editAlarmType(final byte alarmType,final CheckBox checkBox) {
        Alarm editAlarm = new Alarm();
        editAlarm.setAlarmType(alarmType);
        editAlarm.setAlarm(alarm.getAlarm());
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = Alarm.edit(seq, GatewayCache.getInstance().getCurrentGateway(), editAlarm);
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmInfiWifiActivity.this);
        final Activity activity = AlarmInfiWifiActivity.this;
        NetSender.sendToGateway(bytes, seq, new ResultCallback() {

            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                hud.dismiss();
                // No refreshViews here: the tapped box already shows the accepted state, so only
                // the model needs to catch up for the next toggle to start from it.
                alarm.setAlarmType(alarmType);
            }

            @Override
            public void onFailure(Integer errorCode) {
                hud.dismiss();
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
                // The tap toggled the box before the listener ran, so flipping it back makes the
                // box match the unchanged model again.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void loadAlarm() {
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = Alarm.getInfoData(seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmInfiWifiActivity.this);
        final Activity activity = AlarmInfiWifiActivity.this;
        NetSender.sendToGateway(bytes, seq, new ResultCallback() {

            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                hud.dismiss();
                // Replaces the model with the one parsed from the reply and then paints it;
                // onCreate binds the views before this can run.
                alarm = Alarm.getAlarm(packet);
                refreshViews();
            }

            @Override
            public void onFailure(Integer errorCode) {
                hud.dismiss();
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Paints the model onto the views and requires alarm to be non-null. Any non-zero armed value
     * highlights the lock icon in the theme green and dims the unlock icon; zero does the reverse.
     * Push follows bit 0 of the alarm type and email follows bit 1, as BitUtil indexes them, so a
     * type with both bits set checks both boxes.
     */
    private void refreshViews() {
        if (BitUtil.unsignedByteToInt(alarm.getAlarm()) == 0) {
            lockIcon.setTextColor(getResources().getColor(R.color.白色80));
            unlockIcon.setTextColor(getResources().getColor(R.color.主题绿));
        } else {
            lockIcon.setTextColor(getResources().getColor(R.color.主题绿));
            unlockIcon.setTextColor(getResources().getColor(R.color.白色80));
        }
        if (BitUtil.isBitSet(alarm.getAlarmType(), 0)) {
            pushCheckBox.setChecked(true);
        } else {
            pushCheckBox.setChecked(false);
        }
        if (BitUtil.isBitSet(alarm.getAlarmType(), 1)) {
            emailCheckBox.setChecked(true);
        } else {
            emailCheckBox.setChecked(false);
        }

    }

    private void bindViews() {
        backButton = findViewById(R.id.back);
        lockIcon = findViewById(R.id.lockicn);
        unlockIcon = findViewById(R.id.unlockicn);
        pushCheckBox = findViewById(R.id.onoff_checkBox_push);
        emailCheckBox = findViewById(R.id.onoff_checkBox_email);

        backButton.setOnClickListener(this);
        lockIcon.setOnClickListener(this);
        unlockIcon.setOnClickListener(this);

        // Click listeners are used rather than change listeners, and setChecked in refreshViews
        // does not fire them, so only user taps start an edit. Each tap sets or clears only its
        // own bit and keeps the other: ticking email while only push is on sets bit 1 and leaves
        // bit 0 set.
        pushCheckBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Without a loaded alarm (its load failed) the type to keep is unknown: the box
                // takes back the click and nothing is sent.
                if (alarm == null) {
                    pushCheckBox.setChecked(!pushCheckBox.isChecked());
                    return;
                }
                if (pushCheckBox.isChecked()) {
                    byte alarmType = BitUtil.setBit(alarm.getAlarmType(), 0, true);
                    editAlarmType(alarmType,pushCheckBox);
                }else{
                    byte alarmType = BitUtil.setBit(alarm.getAlarmType(), 0, false);
                    editAlarmType(alarmType,pushCheckBox);
                }
            }
        });
        emailCheckBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    emailCheckBox.setChecked(!emailCheckBox.isChecked());
                    return;
                }
                if (emailCheckBox.isChecked()) {
                    byte alarmType = BitUtil.setBit(alarm.getAlarmType(), 1, true);
                    editAlarmType(alarmType,emailCheckBox);
                }else{
                    byte alarmType = BitUtil.setBit(alarm.getAlarmType(), 1, false);
                    editAlarmType(alarmType,emailCheckBox);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.lockicn:
                // The lock icon arms with 1 and the unlock icon disarms with 0, which matches the
                // zero test in refreshViews.
                sendAlarmState((short) 1);
                break;
            case R.id.unlockicn:
                sendAlarmState((short) 0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_info_wifi);
        bindViews();
        loadAlarm();
    }

}

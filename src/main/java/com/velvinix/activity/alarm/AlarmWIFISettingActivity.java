/*
 * Shows four check boxes, each bound to one bit (0 to 3) of the current gateway's alarm-type byte,
 * and keeps them in step with the gateway. onCreate inflates the layout and wires the listeners in
 * findViews, then getAlarm asks the gateway for its alarm settings. The reply is stored in the
 * alarm field and mirrored onto the boxes by refreshCheckBox. A click flips one bit of the stored
 * type, and updateAlarm sends the whole new byte. The field changes only once the gateway
 * confirms, and a failure sets the clicked box back.
 */
package com.velvinix.activity.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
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

public class AlarmWIFISettingActivity extends Activity {
    private FontTextView back;
    private CheckBox msgCheckBox;
    private CheckBox emailCheckBox;
    private CheckBox shengyinCheckBox;
    private CheckBox shanguangCheckBox;
    /**
     * Last alarm settings reported by the gateway; its type byte is the base every click edits, so
     * its bits must match what the gateway holds.
     */
    private Alarm alarm;

    /**
     * Builds a fresh Alarm that carries the new type plus the alarm value copied from the stored
     * one, so only the type differs from the last report. The stored type is updated only on
     * success, so the next click starts from confirmed bits. The box is passed in so that a
     * failure can undo just that box.
     */
    private void updateAlarm(final byte type, final CheckBox checkBox) {
        Alarm alarm = new Alarm();
        alarm.setAlarmType(type);
        alarm.setAlarm(this.alarm.getAlarm());
        // The same sequence number is written into the frame and handed to sendToGateway along
        // with the callback.
        final short seq = FrameCodec.nextSequence();
        byte[] out = Alarm.edit(seq, GatewayCache.getInstance().getCurrentGateway(), alarm);
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;
        NetSender.sendToGateway(out, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
                // This is the only step that moves the stored type. For example, with stored
                // 0b0101, unchecking the bit-0 box sends 0b0100, and after this line the next
                // click builds on 0b0100.
                AlarmWIFISettingActivity.this.alarm.setAlarmType(type);
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessage(errorCode));
                // Revert the toggle because the gateway rejected the change
                checkBox.setChecked(!checkBox.isChecked());
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }
    
    /**
     * This is the only place the alarm field is set. The check box listeners read it, so until
     * this reply has arrived they send nothing.
     */
    private void getAlarm() {
        final short seq = FrameCodec.nextSequence();
        byte[] out = Alarm.getInfoData(seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;
        NetSender.sendToGateway(out, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
                // The field is replaced before refreshCheckBox runs because refreshCheckBox reads
                // it. setChecked does not fire the click listeners, so filling the boxes sends
                // nothing back.
                alarm = Alarm.getAlarm(packet);
                refreshCheckBox();
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Looks up the back button and the four boxes and ties each box to its own bit: msg 0, email
     * 1, shengyin 2, shanguang 3.
     */
    private void findViews() {
        back = findViewById(R.id.select_item_back);
        msgCheckBox = findViewById(R.id.onoff_checkBox_msg);
        emailCheckBox = findViewById(R.id.onoff_checkBox_email);
        shengyinCheckBox = findViewById(R.id.shengyin_checkBox);
        shanguangCheckBox = findViewById(R.id.shanguang_checkBox);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmWIFISettingActivity.this.finish();
            }
        });

        // When onClick runs, the box has already toggled, so isChecked gives the wanted state.
        // That state sets or clears bit 0, and the other three bits are copied from the stored
        // type.
        msgCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded alarm (its load failed) the type to keep is unknown: the box
                // takes back the click and nothing is sent.
                if (alarm == null) {
                    msgCheckBox.setChecked(!msgCheckBox.isChecked());
                    return;
                }
                // For example, with stored type 0b1010, checking this box sends 0b1011.
                if (msgCheckBox.isChecked()) {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 0, true);
                    updateAlarm(type, msgCheckBox);
                } else {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 0, false);
                    updateAlarm(type, msgCheckBox);
                }
            }
        });

        // Same pattern as the msg box, on bit 1.
        emailCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    emailCheckBox.setChecked(!emailCheckBox.isChecked());
                    return;
                }
                if (emailCheckBox.isChecked()) {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 1, true);
                    updateAlarm(type, emailCheckBox);
                } else {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 1, false);
                    updateAlarm(type, emailCheckBox);
                }
            }
        });

        // Same pattern, on bit 2.
        shengyinCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    shengyinCheckBox.setChecked(!shengyinCheckBox.isChecked());
                    return;
                }
                if (shengyinCheckBox.isChecked()) {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 2, true);
                    updateAlarm(type, shengyinCheckBox);
                } else {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 2, false);
                    updateAlarm(type, shengyinCheckBox);
                }
            }
        });

        // Same pattern, on bit 3.
        shanguangCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    shanguangCheckBox.setChecked(!shanguangCheckBox.isChecked());
                    return;
                }
                if (shanguangCheckBox.isChecked()) {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 3, true);
                    updateAlarm(type, shanguangCheckBox);
                } else {
                    byte type = BitUtil.setBit(alarm.getAlarmType(), 3, false);
                    updateAlarm(type, shanguangCheckBox);
                }
            }
        });
    }

    /**
     * Sets each box from its bit of the stored type. For example, type 0b0110 leaves msg and
     * shanguang unchecked and checks email and shengyin. It reads alarm without a null check, and
     * its one caller runs straight after assigning the field.
     */
    private void refreshCheckBox() {
        if (BitUtil.isBitSet(alarm.getAlarmType(), 0)) {
            msgCheckBox.setChecked(true);
        } else {
            msgCheckBox.setChecked(false);
        }

        if (BitUtil.isBitSet(alarm.getAlarmType(), 1)) {
            emailCheckBox.setChecked(true);
        } else {
            emailCheckBox.setChecked(false);
        }

        if (BitUtil.isBitSet(alarm.getAlarmType(), 2)) {
            shengyinCheckBox.setChecked(true);
        } else {
            shengyinCheckBox.setChecked(false);
        }

        if (BitUtil.isBitSet(alarm.getAlarmType(), 3)) {
            shanguangCheckBox.setChecked(true);
        } else {
            shanguangCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_alarm_wifi_setting);
        findViews();
        getAlarm();
    }
}

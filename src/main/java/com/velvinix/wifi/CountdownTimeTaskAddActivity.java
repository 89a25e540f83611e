/*
 * A countdown editor for the current gateway's device. onCreate builds the views and asks the
 * device for its running countdown. A positive reply is kept in currentTask and drawn by
 * showCurrent, which also shows the delete panel. The hour and minute picked on the wheels are a
 * duration, sent as minutes with an on or off command chosen by the checkbox pair. setCommand
 * picks the command for the gateway type and also supplies the checkbox labels. Save and delete
 * both close the screen when acknowledged.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.CountdownTimeTask;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Countdown of the current WiFi device: shows the one it runs, sets a new one (hours and minutes
 * until the on or off command) or cancels the running one.
 */
public class CountdownTimeTaskAddActivity extends Activity implements View.OnClickListener {

    private TextView timeText;
    private LinearLayout currentLayout;
    private TextView currentText;
    private CheckBox onRadio;
    private CheckBox offRadio;
    private LinearLayout bottomPanel;

    /**
     * A duration picked on the hour and minute wheels, not a time of day. Both start at 0, so
     * saving before picking a time is refused.
     */
    private int selectedHour;
    private int selectedMinute;

    /**
     * The countdown the device runs, or null when it runs none.
     */
    private CountdownTimeTask currentTask;

    private void loadCountdown() {
        short seq = FrameCodec.nextSequence();
        Gateway g = GatewayCache.getInstance().getCurrentGateway();
        byte[] data = CountdownTimeTask.selectCountdown(seq, g);
        final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        NetSender.sendToGateway(data, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet ack) {
                waitDialog.dismiss();
                CountdownTimeTask task = (CountdownTimeTask) result;
                // A countdown of 0 means the device runs none.
                if (task != null && task.getCountdown() > 0) {
                    currentTask = task;
                }
                showCurrent();
            }

            @Override
            public void onFailure(Integer reason) {
                waitDialog.dismiss();
                AppUtils.showToast(CountdownTimeTaskAddActivity.this, getString(R.string.TS_操作失败));
            }
        }, 10, g);
    }

    private void showCurrent() {
        // With none running, both the current row and the delete panel are hidden; hiding the
        // panel keeps deleteCountdown from running while currentTask is null.
        if (currentTask == null) {
            currentLayout.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            return;
        }
        // The count is in minutes, as saveCountdown sends it, so 135 shows as 2 hours 15 minutes.
        int countdown = currentTask.getCountdown();
        currentText.setText(TimeUtils.formatTime(countdown / 60, countdown % 60) + " "
                + getCmdText(currentTask.getCmd(), currentTask.getParams()));
        currentLayout.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The garage door (type 18) opens and closes through the parameter command with 3 or 4 in the
     * first parameter byte; the other devices switch with 1 and 0.
     */
    private void setCommand(CountdownTimeTask task, boolean on) {
        // The type is read from the current gateway on each call.
        if (GatewayCache.getInstance().getCurrentGateway().getType() == GatewayUtil.Type18) {
            task.setCmd(GatewayUtil.GW_PARAMS);
            // Only the first of the three parameter bytes carries the command; the other branch
            // sets no params.
            task.setParams(new byte[] {(byte) (on ? GatewayUtil.GW_PARAM_OPEN : GatewayUtil.GW_PARAM_CLOSE), 0, 0});
        } else {
            task.setCmd(on ? GatewayUtil.GW_ON : GatewayUtil.GW_OFF);
        }
    }

    private String getCmdText(int cmd, byte[] params) {
        // The gateway type goes along, so the same cmd and params can read differently for each
        // type.
        return GatewayUtil.getCmdToString(this, cmd, params,
                GatewayCache.getInstance().getCurrentGateway().getType());
    }

    /**
     * The countdown goes out in minutes.
     */
    private void saveCountdown() {
        // Example: 1 hour 30 minutes gives 90, while 0 hours 0 minutes is refused with a toast.
        int minutes = selectedHour * 60 + selectedMinute;
        if (minutes == 0) {
            AppUtils.showToast(this, getString(R.string.RFDSRW_选择时间));
            return;
        }
        CountdownTimeTask task = new CountdownTimeTask();
        task.setCountdown(minutes);
        // The checkbox handlers keep exactly one box checked, so the on box alone decides between
        // on and off.
        setCommand(task, onRadio.isChecked());

        short seq = FrameCodec.nextSequence();
        Gateway g = GatewayCache.getInstance().getCurrentGateway();
        byte[] data = CountdownTimeTask.addCountdown(seq, g, task);
        final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        NetSender.sendAuto(data, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet ack) {
                waitDialog.dismiss();
                // Success closes the screen.
                finish();
            }

            @Override
            public void onFailure(Integer reason) {
                waitDialog.dismiss();
                AppUtils.showToast(CountdownTimeTaskAddActivity.this,
                        AccountErrorMessages.getAccountErrorMessage(reason));
            }
        }, 10, g, NetSender.Transport.AUTO, false);
    }

    private void confirmDelete() {
        new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null,
                new String[] {getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // position 负数代表点击的是取消
                if (position >= 0) {
                    deleteCountdown();
                }
            }
        }).show();
    }

    private void deleteCountdown() {
        short seq = FrameCodec.nextSequence();
        Gateway g = GatewayCache.getInstance().getCurrentGateway();
        // currentTask is set here, because the panel that leads here is only visible after
        // showCurrent found one.
        byte[] data = CountdownTimeTask.delCountdown(seq, g, currentTask.getId());
        final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        NetSender.sendAuto(data, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet ack) {
                waitDialog.dismiss();
                finish();
            }

            @Override
            public void onFailure(Integer reason) {
                waitDialog.dismiss();
                AppUtils.showToast(CountdownTimeTaskAddActivity.this,
                        AccountErrorMessages.getAccountErrorMessage(reason));
            }
        }, 10, g, NetSender.Transport.AUTO, false);
    }

    private void showTimePicker() {
        TimePickerBuilder pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // The hour and minute of the picked Date become the duration, so the longest
                // countdown is 23 hours 59 minutes, or 1439 minutes.
                selectedHour = c.get(Calendar.HOUR_OF_DAY);
                selectedMinute = c.get(Calendar.MINUTE);
                timeText.setText(TimeUtils.formatTime(selectedHour, selectedMinute));
            }
        });
        Calendar selected = Calendar.getInstance();
        // The other fields stay at the current time; only hour and minute matter to the wheels
        // shown.
        selected.set(Calendar.HOUR_OF_DAY, selectedHour);
        selected.set(Calendar.MINUTE, selectedMinute);
        // Only the hour and minute wheels are shown.
        pvTime.setType(new boolean[] {false, false, false, true, true, false});
        pvTime.setDate(selected);
        pvTime.setCancelText(getString(R.string.取消));
        pvTime.setSubmitText(getString(R.string.确定));
        pvTime.setTitleText("");
        pvTime.setLabel("", "", "", "", "", "");
        pvTime.build().show();
    }

    private void initViews() {
        findViewById(R.id.select_item_back).setOnClickListener(this);
        findViewById(R.id.newmodconfirm).setOnClickListener(this);
        findViewById(R.id.select_time_layout).setOnClickListener(this);
        bottomPanel = findViewById(R.id.devaddbottom_panel);
        bottomPanel.setOnClickListener(this);
        timeText = findViewById(R.id.time_text);
        // Shows the starting selection, 0 hours 0 minutes.
        timeText.setText(TimeUtils.formatTime(selectedHour, selectedMinute));
        currentLayout = findViewById(R.id.new_wifi_current_layout);
        currentText = findViewById(R.id.new_wifi_current_text);

        // The labels come from the same commands that are sent.
        CountdownTimeTask on = new CountdownTimeTask();
        setCommand(on, true);
        CountdownTimeTask off = new CountdownTimeTask();
        setCommand(off, false);
        ((TextView) findViewById(R.id.cmd1_text)).setText(getCmdText(on.getCmd(), on.getParams()));
        ((TextView) findViewById(R.id.cmd2_text)).setText(getCmdText(off.getCmd(), off.getParams()));

        onRadio = findViewById(R.id.on_radio);
        offRadio = findViewById(R.id.off_radio);
        // On is the default command.
        onRadio.setChecked(true);
        offRadio.setChecked(false);
        // The two checkboxes act as a radio pair.
        onRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that unchecks the only checked box checks it again, so one box always
                // stays checked.
                if (!onRadio.isChecked() && !offRadio.isChecked()) {
                    onRadio.setChecked(true);
                    return;
                }
                // Checking on clears off.
                if (onRadio.isChecked()) {
                    offRadio.setChecked(false);
                }
            }
        });
        offRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule applies, mirrored, for the off box.
                if (!onRadio.isChecked() && !offRadio.isChecked()) {
                    offRadio.setChecked(true);
                    return;
                }
                if (offRadio.isChecked()) {
                    onRadio.setChecked(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_item_back:
                finish();
                break;
            case R.id.newmodconfirm:
                saveCountdown();
                break;
            case R.id.select_time_layout:
                showTimePicker();
                break;
            case R.id.devaddbottom_panel:
                confirmDelete();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifi_countdown_task_add_activity);
        initViews();
        // Runs after initViews, because its callback draws into those views.
        loadCountdown();
    }
}

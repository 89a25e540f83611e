/*
 * Edits or deletes an existing alarm timer taken by index from TimerTaskListActivity.timerTasks,
 * using the same layout as the add screen. onCreate reads the "index" extra and finishes at once
 * when it is missing or negative. Otherwise it keeps the list's object in task, and initViews
 * turns that object's stored mask, hour and minute back into selected days, an action and a time.
 * Confirming sends an update built from a new AlarmTimerTask that carries the old id, and on
 * success copies its fields into the shared object. Tapping the bottom panel asks for confirmation
 * and sends a delete frame; the shared list loses the task only when the gateway accepts.
 */
package com.velvinix.wifi.alarmtimer;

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
import com.core.net.model.AlarmTimerTask;
import com.core.net.model.GatewayCache;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class TimerTaskEditActivity extends Activity implements View.OnClickListener {

    private FontTextView backButton;
    private FontTextView confirmButton;
    private LinearLayout timeLayout;
    private LinearLayout bottomPanel;
    private TextView timeText;

    private CheckBox onRadio;
    private CheckBox offRadio;

    private TextView day1Text;
    private TextView day2Text;
    private TextView day3Text;
    private TextView day4Text;
    private TextView day5Text;
    private TextView day6Text;
    private TextView day7Text;

    private int selectedHour;
    private int selectedMinute;

    private boolean day1Selected = false;
    private boolean day2Selected = false;
    private boolean day3Selected = false;
    private boolean day4Selected = false;
    private boolean day5Selected = false;
    private boolean day6Selected = false;
    private boolean day7Selected = false;

    private int selectedColor = 0;
    private int unselectedColor = 0;

    /**
     * This is the same object held in the shared list, not a copy. It is changed in place after an
     * update and removed from the list after a delete, and it stays null if onCreate finishes
     * early.
     */
    private AlarmTimerTask task;

    /**
     * Deletes the timer by its id. The task is removed from the shared list only in the success
     * branch, so a failed delete leaves the list unchanged and shows the mapped error.
     */
    private void deleteTask() {
        short tranId = FrameCodec.nextSequence();
        byte[] packet = AlarmTimerTask.delTimer(tranId, GatewayCache.getInstance().getCurrentGateway(), task.getId());
        final KProgressHUD waitDialog = AppUtils
                .createWaitDialog(TimerTaskEditActivity.this);
        final Activity activity = this;
        NetSender.sendAuto(packet, tranId, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet receivedPacket) {
                waitDialog.dismiss();

                TimerTaskListActivity.timerTasks.remove(task);
                finish();
            }

            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(
                        activity,
                        AccountErrorMessages.getAccountErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO, false);
    }

    /**
     * The dialog has one action button besides cancel, so any non-negative position means that
     * button was chosen and the delete is sent.
     */
    private void confirmDelete() {

        AlertView alert = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗),
                getString(R.string.取消), null, new String[]{getString(R.string.确定)},
                this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // position 负数代表点击的是取消
                if (position >= 0) {
                    deleteTask();
                }
            }
        });
        alert.show();
    }

    /**
     * Uses the same time conversion, empty-day check and mask shift as the add screen. The new
     * object copies the existing id so the gateway changes that timer rather than adding another.
     */
    private void submitTimer() {
        Map<String, Integer> map = TimeUtils.getPreviousTargetTimeInfo(selectedHour, selectedMinute);
        int targetHour = map.get("targetHour");
        int targetMinute = map.get("targetMinute");
        int dayDiff = map.get("distance");

        // 拿到七天的状态， 起始点为星期日-星期六
        boolean[] dayWeekState = new boolean[] { day7Selected,
                day1Selected, day2Selected, day3Selected, day4Selected, day5Selected,
                day6Selected };

        boolean hasChecked = false;
        for (int i = 0; i < dayWeekState.length; i ++) {
            if (dayWeekState[i]) {
                hasChecked = true;
                break;
            }
        }
        if (!hasChecked) {
            AppUtils.showToast(this, getString(R.string.RFDSRW_选择时间));
            return;
        }
        byte dayBinary = 0;
        if (dayDiff == 0) {
            dayBinary = TimeUtils.encodeWeekMask(dayWeekState, true);
        } else {
            // 换算后跨天时，按相差天数移动星期掩码
            dayBinary = TimeUtils.shiftWeekMask(dayWeekState, dayDiff, true);
        }
        final AlarmTimerTask updated = new AlarmTimerTask();
        updated.setId(task.getId());
        updated.setFlg(dayBinary);
        if (onRadio.isChecked()) {
            updated.setCmd(1);
        } else {
            updated.setCmd(0);
        }
        updated.setHours(targetHour);
        updated.setMinutes(targetMinute);

        short tranId = FrameCodec.nextSequence();
        byte[] packet = AlarmTimerTask.updateTimer(tranId, GatewayCache.getInstance().getCurrentGateway(), updated);
        final KProgressHUD waitDialog = AppUtils
                .createWaitDialog(TimerTaskEditActivity.this);
        final Activity activity = this;
        // The update is sent with sendToGateway, while add and delete use sendAuto.
        NetSender.sendToGateway(packet, tranId, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet receivedPacket) {
                waitDialog.dismiss();

                // The new values are copied into the existing object instead of replacing it in
                // the list, so every holder of this reference sees the change once the gateway
                // accepts. On failure the object is left as it was.
                task.setFlg(updated.getFlg());
                task.setCmd(updated.getCmd());
                task.setBytes(updated.getBytes());
                task.setHours(updated.getHours());
                task.setMinutes(updated.getMinutes());
                finish();
            }

            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(
                        activity,
                        AccountErrorMessages.getAccountErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void showTimePicker() {
        TimePickerBuilder pvTime = new TimePickerBuilder(this,
                new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        timeText.setText(TimeUtils.formatDate(date, "HH:mm"));
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        selectedHour = c.get(Calendar.HOUR_OF_DAY);
                        selectedMinute = c.get(Calendar.MINUTE);
                    }
                });
        pvTime.setType(new boolean[] { false, false, false, true, true, false });
        pvTime.setCancelText(getString(R.string.取消));//取消按钮文字
        pvTime.setSubmitText(getString(R.string.确定));//确认按钮文字
        pvTime.setTitleText("");//标题
        pvTime.setLabel("", "", "", "", "", "");
        pvTime.build().show();
    }

    /**
     * Binds the views and, unlike the add screen, leaves the bottom panel visible as the delete
     * trigger. It must run after task is set and after the colors are loaded, because it repaints
     * the days from the task.
     */
    private void initViews() {
        backButton = findViewById(R.id.select_item_back);
        confirmButton = findViewById(R.id.newmodconfirm);
        bottomPanel = findViewById(R.id.devaddbottom_panel);
        onRadio = findViewById(R.id.on_radio);
        offRadio = findViewById(R.id.off_radio);

        day7Text = findViewById(R.id.tv_day7);
        day1Text = findViewById(R.id.tv_day1);
        day2Text = findViewById(R.id.tv_day2);
        day3Text = findViewById(R.id.tv_day3);
        day4Text = findViewById(R.id.tv_day4);
        day5Text = findViewById(R.id.tv_day5);
        day6Text = findViewById(R.id.tv_day6);
        timeLayout = findViewById(R.id.select_time_layout);
        timeText = findViewById(R.id.time_text);
        timeLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);

        day7Text.setOnClickListener(this);
        day6Text.setOnClickListener(this);
        day5Text.setOnClickListener(this);
        day4Text.setOnClickListener(this);
        day3Text.setOnClickListener(this);
        day2Text.setOnClickListener(this);
        day1Text.setOnClickListener(this);

        // These defaults are overwritten below by the task's stored action.
        onRadio.setChecked(true);
        offRadio.setChecked(false);
        onRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onRadio.isChecked() && !offRadio.isChecked()) {
                    onRadio.setChecked(true);
                    return;
                }
                if (onRadio.isChecked()) {
                    offRadio.setChecked(false);
                }
            }
        });
        offRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onRadio.isChecked() && !offRadio.isChecked()) {
                    offRadio.setChecked(true);
                    return;
                }
                if (offRadio.isChecked()) {
                    onRadio.setChecked(false);
                }
            }
        });
        // 重设界面UI
        TimeUtils.TimeSetting setting = TimeUtils.toTimeSetting(task.getFlg(), task.getHours(),
                task.getMinutes());
        // The loop reads the repeat days that toTimeSetting derives from the stored mask, hour and
        // minute, not the raw mask. Index 0 maps to day7 (Sunday) and indexes 1 to 6 map to day1
        // to day6, matching the add screen's array order. Every flag starts false and each index
        // is visited once, so each toggle leaves a set day selected. For example, if only indexes
        // 0 and 1 report set, day7 and day1 are shown as selected.
        for (int i = 0; i < 7; i ++) {
            if (BitUtil.isBitSet(setting.repeat, i)) {
                if (i == 0) {
                    day7Selected = !day7Selected;
                    day7Text.setTextColor(selectedColor);
                } else if (i == 1) {
                    day1Selected = !day1Selected;
                    day1Text.setTextColor(selectedColor);
                } else if (i == 2) {
                    day2Selected = !day2Selected;
                    day2Text.setTextColor(selectedColor);
                } else if (i == 3) {
                    day3Selected = !day3Selected;
                    day3Text.setTextColor(selectedColor);
                } else if (i == 4) {
                    day4Selected = !day4Selected;
                    day4Text.setTextColor(selectedColor);
                } else if (i == 5) {
                    day5Selected = !day5Selected;
                    day5Text.setTextColor(selectedColor);
                } else if (i == 6) {
                    day6Selected = !day6Selected;
                    day6Text.setTextColor(selectedColor);
                }
            }
        }
        // Action 1 shows as on, and any other stored value shows as off.
        if (task.getCmd() == 1) {
            onRadio.setChecked(true);
            offRadio.setChecked(false);
        } else {
            onRadio.setChecked(false);
            offRadio.setChecked(true);
        }
        // The time shown and later resubmitted is the hour and minute returned by toTimeSetting.
        selectedHour = setting.hour;
        selectedMinute = setting.minute;
        timeText.setText(TimeUtils.formatTime(selectedHour, selectedMinute));
    }

    /**
     * Handles the same clicks as the add screen, plus the bottom panel, which opens the delete
     * confirmation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_item_back:
                finish();
                break;
            case R.id.newmodconfirm:
                submitTimer();
                break;
            case R.id.select_time_layout:
                showTimePicker();
                break;
            case R.id.tv_day7:
                day7Selected = !day7Selected;
                day7Text.setTextColor(day7Selected ? selectedColor : unselectedColor);
                break;
            case R.id.tv_day1:
                day1Selected = !day1Selected;
                day1Text.setTextColor(day1Selected ? selectedColor : unselectedColor);
                break;
            case R.id.tv_day2:
                day2Selected = !day2Selected;
                day2Text.setTextColor(day2Selected ? selectedColor : unselectedColor);
                break;
            case R.id.tv_day3:
                day3Selected = !day3Selected;
                day3Text.setTextColor(day3Selected ? selectedColor : unselectedColor);
                break;
            case R.id.tv_day4:
                day4Selected = !day4Selected;
                day4Text.setTextColor(day4Selected ? selectedColor : unselectedColor);
                break;
            case R.id.tv_day5:
                day5Selected = !day5Selected;
                day5Text.setTextColor(day5Selected ? selectedColor : unselectedColor);
                break;
            case R.id.tv_day6:
                day6Selected = !day6Selected;
                day6Text.setTextColor(day6Selected ? selectedColor : unselectedColor);
                break;
            case R.id.devaddbottom_panel:
                // 删除定时器
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * The colors are loaded before initViews, which paints the stored days with selectedColor.
     * When the extra is absent the default of -1 sends control to finish().
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        selectedColor = getResources().getColor(R.color.new蓝色文字);
        unselectedColor = getResources().getColor(R.color.new黑色文字);
        setContentView(R.layout.alarm_timer_task_add_activity);
        int index = getIntent().getIntExtra("index", -1);
        if (index < 0) {
            finish();
            return;
        }
        task = TimerTaskListActivity.timerTasks.get(index);
        initViews();
    }
}

/*
 * Builds a new alarm timer for the current gateway from a chosen time, one or more weekdays and an
 * on or off action. Weekday choices live in seven boolean fields that the shared onClick toggles.
 * The hour and minute start at the current time and the time picker replaces them. On confirm,
 * submitTimer converts the local time with TimeUtils.getPreviousTargetTimeInfo and builds a
 * weekday mask, shifted when the conversion crosses into another day, then sends an add frame. On
 * success the task returned in the reply is appended to the static
 * TimerTaskListActivity.timerTasks, which the edit screen also reads and changes, and the activity
 * finishes.
 */
package com.velvinix.wifi.alarmtimer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class TimerTaskAddActivity extends Activity implements View.OnClickListener {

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

    /**
     * The hour, 0 to 23, taken from Calendar.HOUR_OF_DAY in the device's local time. Together with
     * selectedMinute it is the time as the user sees it, before any conversion in submitTimer.
     */
    private int selectedHour;
    private int selectedMinute;

    /**
     * Going by the array order in submitTimer, day7Selected is Sunday and day1Selected to
     * day6Selected are Monday to Saturday. All seven start false, so a new timer has no days until
     * the user taps some.
     */
    private boolean day1Selected = false;
    private boolean day2Selected = false;
    private boolean day3Selected = false;
    private boolean day4Selected = false;
    private boolean day5Selected = false;
    private boolean day6Selected = false;
    private boolean day7Selected = false;

    /**
     * Both colors stay 0 until onCreate loads them from resources. They must be loaded before the
     * user can tap a day, because onClick paints the day text with them.
     */
    private int selectedColor = 0;
    private int unselectedColor = 0;

    /**
     * Reads the converted hour, minute and day distance, packs the seven day flags in Sunday-first
     * order, and refuses to send when no day is chosen. A zero distance means the converted time
     * falls on the same day, so the flags are encoded as they are. Otherwise the mask is moved by
     * that many days so the repeat days still line up with the converted time.
     */
    private void submitTimer() {
        Map<String, Integer> map = TimeUtils.getPreviousTargetTimeInfo(selectedHour, selectedMinute);
        // All three values are unboxed from the map, so getPreviousTargetTimeInfo must supply
        // every one of these keys.
        int targetHour = map.get("targetHour");
        int targetMinute = map.get("targetMinute");
        int dayDiff = map.get("distance");

        // 拿到七天的状态， 起始点为星期日-星期六
        boolean[] dayWeekState = new boolean[] { day7Selected,
                day1Selected, day2Selected, day3Selected, day4Selected, day5Selected,
                day6Selected };

        // Only checks that at least one day is chosen. For example, with Monday alone selected the
        // array is {false, true, false, false, false, false, false} and the loop stops at index 1.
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
        final AlarmTimerTask task = new AlarmTimerTask();
        task.setFlg(dayBinary);
        // The action is 1 when the on box is checked and 0 otherwise. The two box listeners keep
        // exactly one box checked, so 0 always means the off box was chosen.
        if (onRadio.isChecked()) {
            task.setCmd(1);
        } else {
            task.setCmd(0);
        }
        task.setHours(targetHour);
        task.setMinutes(targetMinute);

        short tranId = FrameCodec.nextSequence();
        byte[] packet = AlarmTimerTask.addTimer(tranId, GatewayCache.getInstance().getCurrentGateway(), task);
        final KProgressHUD waitDialog = AppUtils
                .createWaitDialog(TimerTaskAddActivity.this);
        final Activity activity = this;
        // Unlike the edit screen's update, the add is sent through sendAuto with the AUTO
        // transport.
        NetSender.sendAuto(packet, tranId, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet receivedPacket) {
                waitDialog.dismiss();
                // The object appended to the shared list is the one built from the gateway's
                // reply, not the locally built task.
                AlarmTimerTask resultTask = (AlarmTimerTask) result;
                TimerTaskListActivity.timerTasks.add(resultTask);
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
     * Opens a picker that shows only the hour and minute wheels, going by the library's year,
     * month, day, hour, minute, second order in setType. The title and all wheel labels are left
     * empty.
     */
    private void showTimePicker() {
        TimePickerBuilder pvTime = new TimePickerBuilder(this,
                new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Only the hour and minute of the chosen date are kept; its date part is
                        // ignored.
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
     * Binds every view and routes the day, time, back and confirm clicks to onClick. It seeds the
     * time with the current clock and checks the on box by default.
     */
    private void initViews() {
        backButton = findViewById(R.id.select_item_back);
        confirmButton = findViewById(R.id.newmodconfirm);
        bottomPanel = findViewById(R.id.devaddbottom_panel);
        // The bottom panel, which the edit screen uses for delete in this shared layout, is hidden
        // because a new timer has nothing to delete.
        bottomPanel.setVisibility(View.GONE);
        onRadio = findViewById(R.id.on_radio);
        offRadio = findViewById(R.id.off_radio);
        day7Text = findViewById(R.id.tv_day7);
        day1Text = findViewById(R.id.tv_day1);
        day2Text = findViewById(R.id.tv_day2);
        day3Text = findViewById(R.id.tv_day3);
        day4Text = findViewById(R.id.tv_day4);
        day5Text = findViewById(R.id.tv_day5);
        day6Text = findViewById(R.id.tv_day6);
        day7Text.setOnClickListener(this);
        day6Text.setOnClickListener(this);
        day5Text.setOnClickListener(this);
        day4Text.setOnClickListener(this);
        day3Text.setOnClickListener(this);
        day2Text.setOnClickListener(this);
        day1Text.setOnClickListener(this);
        timeLayout = findViewById(R.id.select_time_layout);
        timeText = findViewById(R.id.time_text);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        selectedHour = c.get(Calendar.HOUR_OF_DAY);
        selectedMinute = c.get(Calendar.MINUTE);
        timeText.setText(TimeUtils.formatDate(c.getTime(), "HH:mm"));

        onRadio.setChecked(true);
        offRadio.setChecked(false);
        // A CheckBox toggles itself before its click listener runs, so the listener sees the new
        // state. Clicking the box that was already checked would leave neither box checked, and
        // this branch checks it again. Checking one box clears the other, which keeps exactly one
        // selected.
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
    }

    /**
     * Handles back, confirm, the time row and the seven day labels. Each day tap flips its flag
     * and repaints the label, so tapping twice returns it to unselected.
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
            case R.id.select_time_layout:
                showTimePicker();
                break;
        }
    }

    /**
     * The colors are loaded before initViews and before any click can repaint a day label.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.alarm_timer_task_add_activity);
        selectedColor = getResources().getColor(R.color.new蓝色文字);
        unselectedColor = getResources().getColor(R.color.new黑色文字);
        initViews();
    }
}

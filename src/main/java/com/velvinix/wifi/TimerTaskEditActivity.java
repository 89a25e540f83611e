/*
 * Edits one timer task taken from TimerTaskListActivity.timerTasks, at the position passed as the
 * "index" extra. bindViews loads the task's weekday mask, time and command into the day labels,
 * time text and the on/off checkbox pair. The user can then toggle days, pick a new time or change
 * the command. saveTask builds a fresh TimerTask with the same id and sends it to the gateway, and
 * only on success copies its fields back into the shared list entry. Delete asks for confirmation,
 * sends a delete by id and removes the entry on success. The current gateway's type decides which
 * command pair is shown and sent.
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
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.model.TimerTask;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class TimerTaskEditActivity extends Activity implements View.OnClickListener
{
    private FontTextView backButton;
    private FontTextView confirmButton;
    private LinearLayout bottomPanel;
    private TextView cmd1Text;
    private TextView cmd2Text;
    private TextView day7Text;
    private TextView day1Text;
    private TextView day2Text;
    private TextView day3Text;
    private TextView day4Text;
    private TextView day5Text;
    private TextView day6Text;
    private LinearLayout selectTimeLayout;
    private TextView timeText;
    private CheckBox onRadio;
    private CheckBox offRadio;

    /**
     * Selection state for each day label. day7 is bit 0 of the repeat mask and index 0 of the
     * array built in saveTask. day1 to day6 are bits 1 to 6 in order.
     */
    private boolean day1Selected = false;
    private boolean day2Selected = false;
    private boolean day3Selected = false;
    private boolean day4Selected = false;
    private boolean day5Selected = false;
    private boolean day6Selected = false;
    private boolean day7Selected = false;

    /**
     * Start with the task's decoded time in bindViews, change in the time picker callback, and are
     * read only by saveTask.
     */
    private int hour;
    private int minute;
    /**
     * Blue marks a selected day and black an unselected one. They are resolved in onCreate before
     * bindViews, which colours the task's preset days blue.
     */
    private int blueColor = 0;
    private int blackColor = 0;

    private TimerTask timerTask;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        blueColor = getResources().getColor(R.color.new蓝色文字);
        blackColor = getResources().getColor(R.color.new黑色文字);

        setContentView(R.layout.timer_task_add_activity);
        // -1 is the default when no index was passed. finish and return run before bindViews, so
        // nothing reads an unset timerTask.
        int taskIndex = getIntent().getIntExtra("index", -1);
        if (taskIndex < 0)
        {
            finish();
            return;
        }
        else
        {
            // This is the same object the list shows, not a copy. The success callbacks edit or
            // remove it in place, and the list redraws it in its onResume.
            timerTask = TimerTaskListActivity.timerTasks.get(taskIndex);
        }
        // Must follow the timerTask assignment because bindViews decodes that task.
        bindViews();
        Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
        // Types 7 and 17 use the up/down pair, and type 18 uses parameter commands whose first
        // byte is open or close. All other types use on/off. saveTask and bindViews branch on the
        // same three cases, so a new type must be added in all three places.
        if (gateway.getType() == 7 || gateway.getType() == 17)
        {
            cmd1Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_UP));
            cmd2Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_DOWN));
        }
        else if (gateway.getType() == 18)
        {
            // For type 18 the label comes from the command plus a three-byte payload. Only the
            // first byte differs between the two choices.
            cmd1Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_PARAMS, new byte[]{GatewayUtil.GW_PARAM_OPEN, 0, 0}, gateway.getType()));
            cmd2Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_PARAMS, new byte[]{GatewayUtil.GW_PARAM_CLOSE, 0, 0}, gateway.getType()));
        }
        else
        {
            cmd1Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_ON));
            cmd2Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_OFF));
        }
    }

    private void bindViews()
    {
        backButton = findViewById(R.id.select_item_back);
        confirmButton = findViewById(R.id.newmodconfirm);
        bottomPanel = findViewById(R.id.devaddbottom_panel);
        cmd1Text = findViewById(R.id.cmd1_text);
        cmd2Text = findViewById(R.id.cmd2_text);

        day7Text = findViewById(R.id.tv_day7);
        day1Text = findViewById(R.id.tv_day1);
        day2Text = findViewById(R.id.tv_day2);
        day3Text = findViewById(R.id.tv_day3);
        day4Text = findViewById(R.id.tv_day4);
        day5Text = findViewById(R.id.tv_day5);
        day6Text = findViewById(R.id.tv_day6);
        selectTimeLayout = findViewById(R.id.select_time_layout);
        timeText = findViewById(R.id.time_text);
        selectTimeLayout.setOnClickListener(this);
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
        onRadio = findViewById(R.id.on_radio);
        offRadio = findViewById(R.id.off_radio);
        // These are only defaults. They are overwritten further down from the task's stored
        // command.
        onRadio.setChecked(true);
        offRadio.setChecked(false);
        onRadio.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The two checkboxes behave as one radio pair. Clicking the checked box unchecks
                // it, so it is re-checked to keep one box selected. Checking this box clears the
                // other.
                if (!onRadio.isChecked() && !offRadio.isChecked())
                {
                    onRadio.setChecked(true);
                    return;
                }
                if (onRadio.isChecked())
                {
                    offRadio.setChecked(false);
                }
            }
        });
        offRadio.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Mirror of the onRadio handler, so one of the two always stays checked.
                if (!onRadio.isChecked() && !offRadio.isChecked())
                {
                    offRadio.setChecked(true);
                    return;
                }
                if (offRadio.isChecked())
                {
                    onRadio.setChecked(false);
                }
            }
        });
        // Decodes the stored flag byte, hours and minutes into a repeat bit mask plus the hour and
        // minute shown to the user.
        TimeUtils.TimeSetting timeSetting = TimeUtils.toTimeSetting(timerTask.getFlg(), timerTask.getHours(),
                                                                    timerTask.getMinutes());
        // Bits 0 to 6 of the mask map to day7, day1 … day6. The flags all start false, so each
        // toggle sets them to true. For example, repeat 0b0000011 selects day7 and day1 and
        // colours both blue. Unset days keep the layout's colour.
        for (int i = 0; i < 7; i++)
        {
            if (BitUtil.isBitSet(timeSetting.repeat, i))
            {
                if (i == 0)
                {
                    day7Selected = !day7Selected;
                    day7Text.setTextColor(blueColor);
                }
                else if (i == 1)
                {
                    day1Selected = !day1Selected;
                    day1Text.setTextColor(blueColor);
                }
                else if (i == 2)
                {
                    day2Selected = !day2Selected;
                    day2Text.setTextColor(blueColor);
                }
                else if (i == 3)
                {
                    day3Selected = !day3Selected;
                    day3Text.setTextColor(blueColor);
                }
                else if (i == 4)
                {
                    day4Selected = !day4Selected;
                    day4Text.setTextColor(blueColor);
                }
                else if (i == 5)
                {
                    day5Selected = !day5Selected;
                    day5Text.setTextColor(blueColor);
                }
                else if (i == 6)
                {
                    day6Selected = !day6Selected;
                    day6Text.setTextColor(blueColor);
                }
            }
        }
        if (GatewayCache.getInstance().getCurrentGateway().getType() == 18)
        {
            // Type 18 keeps its choice in the first payload byte. It is read unsigned so it
            // compares as 0 to 255. Any value other than open checks the off box.
            if (BitUtil.unsignedByteToInt(timerTask.getBytes()[0]) == GatewayUtil.GW_PARAM_OPEN)
            {
                onRadio.setChecked(true);
                offRadio.setChecked(false);
            }
            else
            {
                onRadio.setChecked(false);
                offRadio.setChecked(true);
            }
        }
        else
        {
            // Both GW_ON and GW_UP count as the "on" choice. Any other command checks the off box.
            if (timerTask.getCmd() == GatewayUtil.GW_ON || timerTask.getCmd() == GatewayUtil.GW_UP)
            {
                onRadio.setChecked(true);
                offRadio.setChecked(false);
            }
            else
            {
                onRadio.setChecked(false);
                offRadio.setChecked(true);
            }
        }
        hour = timeSetting.hour;
        minute = timeSetting.minute;
        timeText.setText(TimeUtils.formatTime(hour, minute));
    }

    /**
     * Each day label flips its flag and its colour together, so the colour always matches what
     * saveTask will read.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.select_item_back:
                finish();
                return;
            case R.id.newmodconfirm:
                saveTask();
                return;
            case R.id.devaddbottom_panel:
                showDeleteDialog();
                return;
            case R.id.tv_day7:
            {
                day7Selected = !day7Selected;
                day7Text.setTextColor(day7Selected ? blueColor : blackColor);
                return;
            }
            case R.id.tv_day6:
            {
                day6Selected = !day6Selected;
                day6Text.setTextColor(day6Selected ? blueColor : blackColor);
                return;
            }
            case R.id.tv_day5:
            {
                day5Selected = !day5Selected;
                day5Text.setTextColor(day5Selected ? blueColor : blackColor);
                return;
            }
            case R.id.tv_day4:
            {
                day4Selected = !day4Selected;
                day4Text.setTextColor(day4Selected ? blueColor : blackColor);
                return;
            }
            case R.id.tv_day3:
            {
                day3Selected = !day3Selected;
                day3Text.setTextColor(day3Selected ? blueColor : blackColor);
                return;
            }
            case R.id.tv_day2:
            {
                day2Selected = !day2Selected;
                day2Text.setTextColor(day2Selected ? blueColor : blackColor);
                return;
            }
            case R.id.tv_day1:
            {
                day1Selected = !day1Selected;
                day1Text.setTextColor(day1Selected ? blueColor : blackColor);
                return;
            }
            // The last case, so falling off the switch without a return has no effect.
            case R.id.select_time_layout:
                showTimePicker();
        }
    }

    private void showTimePicker()
    {
        // Only a confirmed selection reaches this callback. It shows the time as HH:mm and stores
        // hour and minute for saveTask, so cancelling leaves the previous time in place.
        TimePickerBuilder pvTime = new TimePickerBuilder(this,
                                                                                new OnTimeSelectListener()
                                                                                {
                                                                                    public void onTimeSelect(Date date, View v)
                                                                                    {
                                                                                        timeText.setText(
                                                                                                TimeUtils.formatDate(date, "HH:mm"));
                                                                                        Calendar calendar = Calendar
                                                                                                .getInstance();
                                                                                        calendar.setTime(date);
                                                                                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                                                        minute = calendar.get(Calendar.MINUTE);
                                                                                    }
                                                                                });
        // The pickerview flags are year, month, day, hours, minutes, seconds. Only the hour and
        // minute wheels are shown.
        pvTime.setType(new boolean[]{false, false, false, true, true, false});
        pvTime.setCancelText(getString(R.string.取消));
        pvTime.setSubmitText(getString(R.string.确定));
        pvTime.setTitleText("");
        pvTime.setLabel("", "", "", "", "", "");
        pvTime.build().show();
    }

    private void saveTask()
    {
        Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
        // Converts the picked hour and minute into the target hour and minute that are stored on
        // the task, plus a distance value.
        Map<String, Integer> targetTimeInfo = TimeUtils.getPreviousTargetTimeInfo(hour, minute);
        int targetHour = targetTimeInfo.get("targetHour");
        int targetMinute = targetTimeInfo.get("targetMinute");
        int distance = targetTimeInfo.get("distance");
        // The order must match the bit order decoded in bindViews: index 0 is day7, then day1 to
        // day6.
        boolean[] selectedDays = new boolean[]{day7Selected, day1Selected, day2Selected, day3Selected, day4Selected,
                day5Selected, day6Selected};
        boolean repeat = false;
        for (int i = 0; i < 7; i++)
        {
            if (selectedDays[i])
            {
                repeat = true;
            }
        }
        // With no day selected, a toast is shown and nothing is sent.
        if (!repeat)
        {
            AppUtils.showToast(this, getString(R.string.RFDSRW_选择时间));
            return;
        }
        byte flg;
        // With zero distance the selected days are encoded directly. Otherwise the day selection
        // is shifted by distance, so the stored days go with the converted target time.
        if (distance == 0)
        {
            flg = TimeUtils.encodeWeekMask(selectedDays, true);
        }
        else
        {
            flg = TimeUtils.shiftWeekMask(selectedDays, distance, true);
        }
        // A new object carrying the old id, so the gateway updates the existing entry. timerTask
        // stays untouched until the gateway answers, which leaves the list unchanged on failure.
        TimerTask task = new TimerTask();
        task.setId(timerTask.getId());
        task.setFlg(flg);
        if (gateway.getType() == 7 || gateway.getType() == 17)
        {
            if (onRadio.isChecked())
            {
                task.setCmd(GatewayUtil.GW_UP);
            }
            else
            {
                task.setCmd(GatewayUtil.GW_DOWN);
            }
        }
        else if (gateway.getType() == 18)
        {
            if (onRadio.isChecked())
            {
                task.setCmd(GatewayUtil.GW_PARAMS);
                // Payload bytes are set only for type 18. The other types send the command alone.
                task.setBytes(new byte[]{GatewayUtil.GW_PARAM_OPEN, 0, 0});
            }
            else
            {
                task.setCmd(GatewayUtil.GW_PARAMS);
                task.setBytes(new byte[]{GatewayUtil.GW_PARAM_CLOSE, 0, 0});
            }
        }
        else
        {
            if (onRadio.isChecked())
            {
                task.setCmd(GatewayUtil.GW_ON);
            }
            else
            {
                task.setCmd(GatewayUtil.GW_OFF);
            }
        }
        task.setHours(targetHour);
        task.setMinutes(targetMinute);
        // The sequence number is written into the packet and passed to the sender, which pairs the
        // reply with this request.
        short sequence = FrameCodec.nextSequence();
        byte[] packet = TimerTask.updateTimer(sequence, GatewayCache.getInstance().getCurrentGateway(), task);
        // The wait dialog is dismissed in both callbacks, so a failure or a success always clears
        // it.
        final com.kaopiz.kprogresshud.KProgressHUD wait = AppUtils.createWaitDialog(this);
        final TimerTaskEditActivity activity = this;
        NetSender.sendToGateway(packet, sequence, new ResultCallback()
        {
            @Override
            public void onFailure(Integer errorCode)
            {
                wait.dismiss();
                AppUtils.showToast(activity, AccountErrorMessages.getAccountErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet)
            {
                wait.dismiss();
                // Copies the confirmed fields into the shared entry, keeping its id. The list
                // shows the new values when it resumes.
                timerTask.setFlg(task.getFlg());
                timerTask.setCmd(task.getCmd());
                timerTask.setBytes(task.getBytes());
                timerTask.setHours(task.getHours());
                timerTask.setMinutes(task.getMinutes());
                TimerTaskEditActivity.this.finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void showDeleteDialog()
    {
        // Confirmation dialog with a cancel button and one confirm item.
        new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null,
                           new String[]{getString(R.string.确定)}, TimerTaskEditActivity.this,
                           AlertView.Style.Alert, new OnItemClickListener()
        {
            @Override
            public void onItemClick(Object o, int position)
            {
                // Only the single confirm item, at position 0, goes on to delete. Negative
                // positions return without sending anything.
                if (position < 0)
                {
                    return;
                }
                deleteTask();
            }
        }).show();
    }

    private void deleteTask()
    {
        short sequence = FrameCodec.nextSequence();
        // Deletes by the task's id, so nothing else of the task is sent.
        byte[] packet = TimerTask.delTimer(sequence, GatewayCache.getInstance().getCurrentGateway(), timerTask.getId());
        final com.kaopiz.kprogresshud.KProgressHUD wait = AppUtils.createWaitDialog(this);
        final TimerTaskEditActivity activity = this;
        NetSender.sendAuto(packet, sequence, new ResultCallback()
        {
            @Override
            public void onFailure(Integer errorCode)
            {
                wait.dismiss();
                AppUtils.showToast(activity, AccountErrorMessages.getAccountErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet)
            {
                wait.dismiss();
                // Removes the entry from the shared list. Positions after it shift down by one in
                // the list.
                TimerTaskListActivity.timerTasks.remove(timerTask);
                TimerTaskEditActivity.this.finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO, false);
    }
}

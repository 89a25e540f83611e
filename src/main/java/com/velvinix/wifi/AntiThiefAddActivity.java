/*
 * An anti-theft editor for the current gateway's device. onCreate fills in default times and asks
 * the device for its running anti-theft; the reply overwrites from, to and interval. updateViews
 * redraws the three rows and shows the delete panel only while one runs. The pickers change the
 * fields in place. Confirm sends a new setting, delete sends the running one's id, and both close
 * the screen when the gateway acknowledges.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.AntiThief;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Anti-theft of the current WiFi device: between a start and an end time the device is switched
 * on and off every interval minutes. Shows the one it runs, sets a new one or deletes it.
 */
public class AntiThiefAddActivity extends Activity implements View.OnClickListener {

    private TextView fromText;
    private TextView toText;
    private TextView intervalText;
    private LinearLayout bottomPanel;

    /**
     * Start and end in epoch seconds, as the other 8-byte times of the protocol.
     */
    private long from;
    private long to;
    /**
     * Minutes between switches. It is 10 until the device reports its own, and when set from the
     * picker it is always one of the values in intervalValues.
     */
    private int interval = 10;

    /**
     * Holds the strings "1" to "120", so the wheel index is the value minus one.
     */
    private List<String> intervalValues = new ArrayList<>();

    /**
     * The anti-theft the device runs, or null when it runs none.
     */
    private AntiThief currentAntiThief;

    private void loadAntiThief() {
        short seq = FrameCodec.nextSequence();
        Gateway g = GatewayCache.getInstance().getCurrentGateway();
        // Every request from this screen goes to the gateway cached as current at the moment of
        // the call.
        byte[] data = AntiThief.selectAntiThief(seq, g);
        final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        NetSender.sendToGateway(data, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet ack) {
                waitDialog.dismiss();
                // null when the device runs none
                currentAntiThief = (AntiThief) result;
                // When none runs, the defaults from onCreate stay and are shown.
                if (currentAntiThief != null) {
                    from = currentAntiThief.getFrom();
                    to = currentAntiThief.getTo();
                    interval = currentAntiThief.getInterval();
                }
                updateViews();
            }

            @Override
            public void onFailure(Integer reason) {
                waitDialog.dismiss();
                // On failure currentAntiThief stays null, so the delete panel stays hidden and the
                // defaults stay on screen.
                AppUtils.showToast(AntiThiefAddActivity.this, getString(R.string.TS_操作失败));
            }
        }, 10, g);
    }

    private void updateViews() {
        fromText.setText(TimeUtils.formatShortTimestamp(from));
        toText.setText(TimeUtils.formatShortTimestamp(to));
        intervalText.setText(interval + getString(R.string.分钟));
        // Hiding the panel is what keeps confirmDelete, and so deleteAntiThief, from running while
        // currentAntiThief is null.
        bottomPanel.setVisibility(currentAntiThief == null ? View.GONE : View.VISIBLE);
    }

    private void saveAntiThief() {
        // Equal times are refused too: from 10:00 to 10:00 shows the toast and nothing is sent.
        if (to <= from) {
            AppUtils.showToast(this, getString(R.string.RFDSRW_选择时间));
            return;
        }
        // No id is set; the new setting carries only the times and the interval.
        AntiThief antiThief = new AntiThief();
        antiThief.setFrom(from);
        antiThief.setTo(to);
        antiThief.setInterval(interval);

        short seq = FrameCodec.nextSequence();
        Gateway g = GatewayCache.getInstance().getCurrentGateway();
        byte[] data = AntiThief.addAnti(seq, g, antiThief);
        final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        // Unlike the lookup, this goes through sendAuto with Transport.AUTO, and
        // AccountErrorMessages turns a failure's error code into a message.
        NetSender.sendAuto(data, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet ack) {
                waitDialog.dismiss();
                // Success closes the screen; the new setting is not shown here.
                finish();
            }

            @Override
            public void onFailure(Integer reason) {
                waitDialog.dismiss();
                AppUtils.showToast(AntiThiefAddActivity.this,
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
                    deleteAntiThief();
                }
            }
        }).show();
    }

    private void deleteAntiThief() {
        short seq = FrameCodec.nextSequence();
        Gateway g = GatewayCache.getInstance().getCurrentGateway();
        // currentAntiThief is non-null here, because the panel that leads here is only visible
        // once it is set.
        byte[] data = AntiThief.delAnti(seq, g, currentAntiThief.getId());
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
                AppUtils.showToast(AntiThiefAddActivity.this,
                        AccountErrorMessages.getAccountErrorMessage(reason));
            }
        }, 10, g, NetSender.Transport.AUTO, false);
    }

    /**
     * Picks a date and time to the minute and passes it on in epoch seconds.
     */
    private void showTimePicker(long seconds, final boolean isFrom) {
        TimePickerBuilder pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // Seconds and milliseconds are cleared, so the stored times are whole minutes:
                // 14:37:52 becomes 14:37:00 before the division.
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (isFrom) {
                    from = c.getTimeInMillis() / 1000;
                } else {
                    to = c.getTimeInMillis() / 1000;
                }
                updateViews();
            }
        });
        Calendar selected = Calendar.getInstance();
        // Converts seconds back to milliseconds so the wheels open at the stored time.
        selected.setTimeInMillis(seconds * 1000);
        // Shows wheels for year, month, day, hour and minute, with no seconds wheel.
        pvTime.setType(new boolean[] {true, true, true, true, true, false});
        pvTime.setDate(selected);
        pvTime.setCancelText(getString(R.string.取消));
        pvTime.setSubmitText(getString(R.string.确定));
        pvTime.setTitleText("");
        pvTime.setLabel("", "", "", "", "", "");
        pvTime.build().show();
    }

    private void showIntervalPicker() {
        OptionsPickerBuilder builder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3, View v) {
                interval = Integer.parseInt(intervalValues.get(option1));
                updateViews();
            }
        });
        builder.setSubmitText(getString(R.string.确定));
        builder.setCancelText(getString(R.string.取消));
        builder.setTitleText("");
        OptionsPickerView<String> picker = builder.build();
        picker.setPicker(intervalValues);
        // Finds the wheel position by the value's string, so an interval of 10 selects index 9.
        picker.setSelectOptions(intervalValues.indexOf(interval + ""));
        picker.show();
    }

    private void initViews() {
        findViewById(R.id.select_item_back).setOnClickListener(this);
        findViewById(R.id.newmodconfirm).setOnClickListener(this);
        findViewById(R.id.row1).setOnClickListener(this);
        findViewById(R.id.row2).setOnClickListener(this);
        findViewById(R.id.row3).setOnClickListener(this);
        bottomPanel = findViewById(R.id.devaddbottom_panel);
        bottomPanel.setOnClickListener(this);
        fromText = findViewById(R.id.new_wifi_from_text);
        toText = findViewById(R.id.new_wifi_to_text);
        intervalText = findViewById(R.id.new_wifi_interval_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_item_back:
                finish();
                break;
            case R.id.newmodconfirm:
                saveAntiThief();
                break;
            case R.id.row1:
                showTimePicker(from, true);
                break;
            case R.id.row2:
                showTimePicker(to, false);
                break;
            case R.id.row3:
                showIntervalPicker();
                break;
            case R.id.devaddbottom_panel:
                confirmDelete();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifi_anti_thief_add_activity);
        initViews();
        // 间隔 1 到 120 分钟
        for (int m = 1; m <= 120; m++) {
            intervalValues.add(m + "");
        }
        // Until the device answers, the period starts now and lasts one hour.
        from = System.currentTimeMillis() / 1000 / 60 * 60;
        // Example: 1000000125 s divides to 16666668 min and multiplies back to 1000000080 s, a
        // whole minute, which makes to 1000003680.
        to = from + 3600;
        updateViews();
        // updateViews runs first so the defaults show while the device answers.
        loadAntiThief();
    }
}

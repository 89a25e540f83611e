/*
 * Lets the user create, edit or delete one RF timer task. It keeps a working RFTimer and sends it
 * to the current gateway. initData reads the "index" extra to pick create or edit mode and fills
 * the views. Clicks then open pickers or child screens (request codes 1 for command, 2 for timer
 * type, 3 for device), and their results change the working timer in place. On confirm, addRFTimer
 * or updateRFTimer validates the timer and builds a separate request timer, converting hour and
 * minute and shifting the week mask where needed. The frame goes out with a fresh sequence number.
 * On success the shared TimeTaskListFragment.timerList is updated and the screen closes.
 */
package com.velvinix.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFTimer;
import com.core.net.model.RFTimerUtil;
import com.velvinix.a433.SelectRFDevActivity;
import com.velvinix.activity.WIFIRFDevCmdSelectAcitivty;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The screen edits only rfTimer. In edit mode it also holds a reference to the list entry,
 * oldRfTimer, which changes only after the gateway answers.
 */
public class TimeTaskAddActivity extends Activity implements View.OnClickListener {
    private TextView pageTitle;
    private FontTextView newmodconfirm, select_item_back;
    private LinearLayout row2, row3, devrow1, devrow2, devaddbottom_panel;
    private TextView textview_timertype, textview_devname, textview_devstatus;
    private EditText textview_exectime;

    /**
     * Working timer that every picker and child result writes to. It is a clone in edit mode and a
     * fresh object in create mode.
     */
    private RFTimer rfTimer;

    /**
     * True only when an "index" extra was passed. It routes confirm to updateRFTimer instead of
     * addRFTimer.
     */
    private boolean isEdit = false;
    /**
     * The same object held in TimeTaskListFragment.timerList, so the update callback changes the
     * list entry directly and deleteTimer can remove it by reference.
     */
    private RFTimer oldRfTimer;

    /**
     * Set by either time picker. updateRFTimer then converts the picked hour and minute, instead
     * of copying the stored bytes unchanged.
     */
    private boolean isTimeChanged = false;

    /**
     * Set when the timer-type screen returns. updateRFTimer then rebuilds the week mask from flag
     * bits 0-6, instead of resending the stored flag byte.
     */
    private boolean isWeekChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_task_edit_new);// 导入布局
        // initUI must run first, because initData writes into the views it looks up.
        initUI();
        initData();
    }

    private void initUI() {
        pageTitle = findViewById(R.id.pageTitle);
        newmodconfirm = findViewById(R.id.newmodconfirm);
        select_item_back = findViewById(R.id.select_item_back);
        row2 = findViewById(R.id.row2);
        textview_timertype = findViewById(R.id.textview_timertype);
        row3 = findViewById(R.id.row3);
        textview_exectime = findViewById(R.id.textview_exectime);
        devrow1 = findViewById(R.id.devrow1);
        textview_devname = findViewById(R.id.textview_devname);
        devrow2 = findViewById(R.id.devrow2);
        textview_devstatus = findViewById(R.id.textview_devstatus);
        devaddbottom_panel = findViewById(R.id.devaddbottom_panel);

        newmodconfirm.setOnClickListener(this);
        select_item_back.setOnClickListener(this);
        textview_exectime.setOnClickListener(this);
        row2.setOnClickListener(this);
        row3.setOnClickListener(this);
        devrow1.setOnClickListener(this);
        devrow2.setOnClickListener(this);
        devaddbottom_panel.setOnClickListener(this);

    }

    private void initData() {
        // -1 means no list position was passed, so a new timer is created.
        int index = getIntent().getIntExtra("index", -1);

        if (index == -1) {
            rfTimer = new RFTimer();
            // The flag byte starts with bit 7 set and bits 0-6 clear. Bits 0-6 are the weekdays
            // read later by the week-mask loops.
            rfTimer.setFlge(BitUtil.setBit((byte) 0, 7, true));
            rfTimer.setType((short) RFTimerUtil.EVERYDAY);
            // There is no time until the user picks one, and checkTimeSelected blocks confirm
            // until then.
            rfTimer.setTime(null);
            // Byte 0 of "other" carries the command parameter, as written in onActivityResult and
            // read by getCMDString.
            rfTimer.setOther(new byte[]{0, 0, 0, 0});
            // Preselects the first type-zero device and the first command for its type. When the
            // cache is empty, both are left for the user to choose.
            if (RfDataCache.getInstance().getTypeZeroDevs().size() > 0) {
                RFDev firstDev = RfDataCache.getInstance().getTypeZeroDevs().get(0);
                int[] cmds = RFDevUtil.getCmdsByType(firstDev.getTypeInt());
                rfTimer.setCmd(cmds[0]);
                rfTimer.setDevId(firstDev.getId());
            }
            // A new timer has nothing to delete yet, so the delete panel is hidden.
            devaddbottom_panel.setVisibility(View.GONE);
        } else {
            pageTitle.setText(getString(R.string.RFDSRW_定时任务1));
            isEdit = true;
            oldRfTimer = TimeTaskListFragment.timerList.get(index);
            try {
                // The screen edits the clone. oldRfTimer is only written in the update success
                // callback, so backing out leaves the list entry as it was.
                rfTimer = (RFTimer) oldRfTimer.clone();
            } catch (CloneNotSupportedException e) {
                // Without a working copy the screen cannot run, so it closes.
                this.finish();
                e.printStackTrace();
            }
        }

        // A weekly time is 8 bytes with hour in byte 6 and minute in byte 7. toTimeSetting
        // combines them with the stored flag to get the repeat days shown by joinWeekNames.
        if (rfTimer.getType() == RFTimerUtil.EVERY_WEEK) {// 周循环类型
            if (rfTimer.getTime() != null && rfTimer.getTime().length == 8) {// 周循环状态
                String[] week = getResources().getStringArray(R.array.day_of_week);
                int hour = BitUtil.unsignedByteToInt(rfTimer.getTime()[6]);
                int min = BitUtil.unsignedByteToInt(rfTimer.getTime()[7]);
                String wDay = TimeUtils.joinWeekNames(TimeUtils.toTimeSetting(rfTimer.getFlge(), hour, min).repeat, week);
                textview_timertype.setText(wDay);
            }

        } else {// 非周循环类型
            textview_timertype.setText(RFTimerUtil.getTimeType(rfTimer.getType()));
        }

        // A one-time timer shows a full date and time. Other types show only hour and minute.
        if (rfTimer.getType() == RFTimerUtil.ONCE) {
            textview_exectime.setText(RFTimerUtil.getTimer(rfTimer.getTime()));//一次性
        } else {
            textview_exectime.setText(RFTimerUtil.getTimerHMLocal(rfTimer.getTime()));
        }


        // The device id is stored as bytes and looked up as an int. A device missing from the
        // cache shows "***" for both name and action.
        RFDev rfDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(rfTimer.getDevId()));
        if (rfDev != null) {
            textview_devname.setText(rfDev.getName());
            textview_devstatus.setText(RFDevUtil.getCMDString(rfTimer.getCmd(), BitUtil.unsignedByteToInt(rfTimer.getOther()[0]), rfDev.getTypeInt()));
        } else {
            textview_devname.setText("***");
            textview_devstatus.setText("***");
        }

    }


    @Override
    public void onClick(View v) {
        // Dispatches every registered click. The time text field and row3 both open the same time
        // picker.
        switch (v.getId()) {
            case R.id.newmodconfirm:
                if (isEdit) {
                    updateRFTimer();
                } else {
                    addRFTimer();
                }
                break;
            case R.id.select_item_back:
                this.finish();
                break;
            case R.id.textview_exectime:
            case R.id.row3:
                onTimeClicked();
                break;
            case R.id.row2:
                openChoseTimeType();
                break;
            case R.id.devrow1:
                openChoseRFDev();
                break;
            case R.id.devrow2:
                openChoseCMD();
                break;
            case R.id.devaddbottom_panel:
                showDeleteConfirm();
                break;
            default:
                break;

        }

    }

    /**
     * 更新定时器
     */
    private void updateRFTimer() {

        // Checks run in a fixed order: a weekly timer needs at least one day, then a time, then a
        // device, then a command other than -1. The first failure shows its toast and stops.
        if (rfTimer.getType() == RFTimerUtil.EVERY_WEEK && !TimeUtils.hasAnyDayOn(rfTimer.getFlge())) {
            AppUtils.showToast(this, this.getString(R.string.WGSZ_请选择));
            return;
        }
        if (!RFTimerUtil.checkTimeSelected(rfTimer.getTime(), rfTimer.getType())) {
            AppUtils.showToast(this, this.getString(R.string.TS_请选择时间));
            return;
        }

        if (rfTimer.getDevId() == null) {
            AppUtils.showToast(this, this.getString(R.string.TS_请选择设备));
            return;
        }

        if (rfTimer.getCmd() == -1) {
            AppUtils.showToast(this, this.getString(R.string.RFDSRW_选择动作));
            return;
        }

        // The request is built separately from rfTimer, copying id, type, device, command and the
        // other bytes. Flag and time are then filled per type below, so the edited copy keeps its
        // local values.
        RFTimer requestRFTimer = new RFTimer();
        requestRFTimer.setId(rfTimer.getId());
        requestRFTimer.setType(rfTimer.getType());
        requestRFTimer.setDevId(rfTimer.getDevId());
        requestRFTimer.setCmd(rfTimer.getCmd());
        requestRFTimer.setOther(rfTimer.getOther());

        // getPreviousTargetTimeInfo maps the picked hour and minute to targetHour and
        // targetMinute, plus a distance. That distance is the day offset applied to the week mask.
        if (requestRFTimer.getType() == RFTimerUtil.EVERY_WEEK) {// 周循环
            // 时间转换
            Map<String, Integer> timeInfo = TimeUtils.getPreviousTargetTimeInfo(
                    BitUtil.unsignedByteToInt(rfTimer.getTime()[6]),
                    BitUtil.unsignedByteToInt(rfTimer.getTime()[7]));
            int newHour = timeInfo.get("targetHour");
            int newMin = timeInfo.get("targetMinute");
            int diff = timeInfo.get("distance");
            // The mask is rebuilt only after a new week selection. Otherwise the stored flag byte
            // is resent as it was.
            if (isWeekChanged) {
                boolean[] weekFlag = new boolean[7];
                // Bit i of the flag becomes weekFlag[i]. For example, a flag with bits 0 and 2 set
                // gives true at indexes 0 and 2 and false elsewhere.
                for (int i = 0; i < 7; i++) {
                    weekFlag[i] = BitUtil.isBitSet(rfTimer.getFlge(), i);
                }
                // With a zero distance the days are only re-encoded. Otherwise shiftWeekMask moves
                // them by distance days.
                if (diff == 0) {
                    requestRFTimer.setFlge(TimeUtils.encodeWeekMask(weekFlag, true));
                } else {
                    requestRFTimer.setFlge(TimeUtils.shiftWeekMask(weekFlag, diff, true));
                }
            } else {
                requestRFTimer.setFlge(rfTimer.getFlge());
            }

            byte[] time = new byte[8];
            // An unchanged time is copied raw from the stored bytes. This keeps an already
            // converted hour and minute from going through the conversion a second time.
            if (isTimeChanged) {
                time[6] = BitUtil.shortToByte((short) newHour);
                time[7] = BitUtil.shortToByte((short) newMin);
            } else {
                time[6] = rfTimer.getTime()[6];
                time[7] = rfTimer.getTime()[7];
            }
            requestRFTimer.setTime(time);
        } else { // 非周循环
            requestRFTimer.setFlge(rfTimer.getFlge());
        }

        // A one-time timer carries its epoch seconds in bytes 4-7 and is sent without conversion.
        if (requestRFTimer.getType() == RFTimerUtil.ONCE) {//一次性
            requestRFTimer.setTime(rfTimer.getTime());
        } else if (requestRFTimer.getType() == RFTimerUtil.EVERYDAY) {
            byte[] time = new byte[8];
            if (isTimeChanged) {
                Map<String, Integer> timeInfo = TimeUtils.getPreviousTargetTimeInfo(
                        BitUtil.unsignedByteToInt(rfTimer.getTime()[6]),
                        BitUtil.unsignedByteToInt(rfTimer.getTime()[7]));
                int newHour = timeInfo.get("targetHour");
                int newMin = timeInfo.get("targetMinute");
                int diff = timeInfo.get("distance");
                time[6] = BitUtil.shortToByte((short) newHour);
                time[7] = BitUtil.shortToByte((short) newMin);
            } else {
                time[6] = rfTimer.getTime()[6];
                time[7] = rfTimer.getTime()[7];
            }
            requestRFTimer.setTime(time);
        }

        // The same sequence number goes into the frame and to the sender, so the reply can be
        // matched to this request.
        short seq = FrameCodec.nextSequence();
        byte[] frame = RFTimer.eidtRFTimer(seq, GatewayCache.getInstance().getCurrentGateway(), requestRFTimer);

        final com.kaopiz.kprogresshud.KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        final Activity self = this;

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object sender, MessageParser.Packet msg) {
                // The reply payload is parsed back into a timer. A null result counts as a failed
                // operation, and the list entry stays untouched.
                RFTimer rfTimerRes = RFTimer.getRFTimer(msg.payload);
                waitDialog.dismiss();
                if (rfTimerRes == null) {
                    AppUtils.showToast(self, self.getString(R.string.TS_操作失败));
                    return;
                }

                // Copies the gateway's values into the shared list entry, keeping its id. The list
                // then shows what the gateway stored, not the local edit.
                oldRfTimer.setFlge(rfTimerRes.getFlge());
                oldRfTimer.setType(rfTimerRes.getType());
                oldRfTimer.setTime(rfTimerRes.getTime());
                oldRfTimer.setDevId(rfTimerRes.getDevId());
                oldRfTimer.setCmd(rfTimerRes.getCmd());
                oldRfTimer.setOther(rfTimerRes.getOther());
                TimeTaskAddActivity.this.finish();
            }

            @Override
            public void onFailure(Integer errCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self, DeviceErrorMessages.getErrorMessage(errCode));
            }
        };
        // Edits go directly to the current gateway, unlike addRFTimer, which uses sendAuto.
        NetSender.sendToGateway(frame, seq, callback, 10, GatewayCache.getInstance().getCurrentGateway());
    }


    private void addRFTimer() {

        // Uses the same checks and order as updateRFTimer.
        if (rfTimer.getType() == RFTimerUtil.EVERY_WEEK && !TimeUtils.hasAnyDayOn(rfTimer.getFlge())) {
            AppUtils.showToast(this, getString(R.string.WGSZ_请选择));
            return;
        }

        if (!RFTimerUtil.checkTimeSelected(rfTimer.getTime(), rfTimer.getType())) {
            AppUtils.showToast(this, getString(R.string.TS_请选择时间));
            return;
        }

        if (rfTimer.getDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备));
            return;
        }

        if (rfTimer.getCmd() == -1) {
            AppUtils.showToast(this, getString(R.string.RFDSRW_选择动作));
            return;
        }

        // There is no stored value to reuse here, so the week mask and hour/minute are always
        // converted for weekly and daily timers.
        RFTimer requestRFTimer = new RFTimer();
        requestRFTimer.setId(rfTimer.getId());
        requestRFTimer.setType(rfTimer.getType());
        requestRFTimer.setDevId(rfTimer.getDevId());
        requestRFTimer.setCmd(rfTimer.getCmd());
        requestRFTimer.setOther(rfTimer.getOther());

        if (requestRFTimer.getType() == RFTimerUtil.EVERY_WEEK) {// 周循环
            // 时间转换
            Map<String, Integer> timeInfo = TimeUtils.getPreviousTargetTimeInfo(
                    BitUtil.unsignedByteToInt(rfTimer.getTime()[6]),
                    BitUtil.unsignedByteToInt(rfTimer.getTime()[7]));
            int newHour = timeInfo.get("targetHour");
            int newMin = timeInfo.get("targetMinute");
            int diff = timeInfo.get("distance");

            // The mask is always rebuilt from bits 0-6 of the flag and shifted when the distance
            // is not zero, because the selection is always new.
            boolean[] weekFlag = new boolean[7];
            for (int i = 0; i < 7; i++) {
                weekFlag[i] = BitUtil.isBitSet(rfTimer.getFlge(), i);
            }
            if (diff == 0) {
                requestRFTimer.setFlge(TimeUtils.encodeWeekMask(weekFlag, true));
            } else {
                requestRFTimer.setFlge(TimeUtils.shiftWeekMask(weekFlag, diff, true));
            }

            byte[] time = new byte[8];
            time[6] = BitUtil.shortToByte((short) newHour);
            time[7] = BitUtil.shortToByte((short) newMin);
            requestRFTimer.setTime(time);
        } else { // 非周循环
            requestRFTimer.setFlge(rfTimer.getFlge());
        }

        // One-time epoch seconds pass through unchanged. Daily timers convert hour and minute the
        // same way as weekly ones.
        if (requestRFTimer.getType() == RFTimerUtil.ONCE) {//一次性
            requestRFTimer.setTime(rfTimer.getTime());
        } else if (requestRFTimer.getType() == RFTimerUtil.EVERYDAY) {
            Map<String, Integer> timeInfo = TimeUtils.getPreviousTargetTimeInfo(
                    BitUtil.unsignedByteToInt(rfTimer.getTime()[6]),
                    BitUtil.unsignedByteToInt(rfTimer.getTime()[7]));
            int newHour = timeInfo.get("targetHour");
            int newMin = timeInfo.get("targetMinute");
            int diff = timeInfo.get("distance");

            byte[] time = new byte[8];
            time[6] = BitUtil.shortToByte((short) newHour);
            time[7] = BitUtil.shortToByte((short) newMin);
            requestRFTimer.setTime(time);
        }


        short seq = FrameCodec.nextSequence();
        byte[] frame = RFTimer.addRFTimer(seq, GatewayCache.getInstance().getCurrentGateway(), requestRFTimer);

        final com.kaopiz.kprogresshud.KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        final Activity self = this;

        // Adding goes through sendAuto with the AUTO transport, to the current gateway.
        NetSender.sendAuto(frame, seq, new ResultCallback() {
            @Override
            public void onResult(Object sender, MessageParser.Packet msg) {
                RFTimer rfTimerRes = RFTimer.getRFTimer(msg.payload);
                waitDialog.dismiss();
                if (rfTimerRes == null) {
                    AppUtils.showToast(self, self.getString(R.string.TS_操作失败));
                    return;
                }
                // The timer parsed from the reply is appended rather than the request, so the list
                // entry holds whatever id the gateway returned.
                TimeTaskListFragment.timerList.add(rfTimerRes);
                TimeTaskAddActivity.this.finish();
            }

            @Override
            public void onFailure(Integer errCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self, DeviceErrorMessages.getErrorMessage(errCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO, false);
    }

    /**
     * Asks before deleting. The panel that opens this dialog is shown only in edit mode.
     */
    private void showDeleteConfirm() {
        com.bigkoo.alertview.AlertView alert = new com.bigkoo.alertview.AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消),
                null, new String[]{getString(R.string.确定)}, this,
                com.bigkoo.alertview.AlertView.Style.Alert, new com.bigkoo.alertview.OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Negative positions are ignored, so only the confirm item triggers deletion.
                if (position < 0) return;
                deleteTimer();
            }
        });
        alert.show();
    }

    /**
     * Deletes by the id of the list entry, not the working copy.
     */
    private void deleteTimer() {

        final short seq = FrameCodec.nextSequence();
        byte[] frame = RFTimer.delRFTimer(seq, GatewayCache.getInstance().getCurrentGateway(), oldRfTimer.getId());

        final com.kaopiz.kprogresshud.KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
        final Activity self = this;

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object sender, MessageParser.Packet msg) {
                // The reply payload is not parsed. Any result removes the entry from the shared
                // list and closes the screen.
                waitDialog.dismiss();
                TimeTaskListFragment.timerList.remove(oldRfTimer);
                TimeTaskAddActivity.this.finish();
            }

            @Override
            public void onFailure(Integer errCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self, DeviceErrorMessages.getErrorMessage(errCode));
            }
        };
        NetSender.sendToGateway(frame, seq, callback, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void openChoseCMD() {

        // The command list depends on the device type, so a device must be chosen and present in
        // the cache first.
        if (rfTimer.getDevId() == null) {
            AppUtils.showToast(this, this.getString(R.string.TS_请选择设备));
            return;
        }
        RFDev dev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(rfTimer.getDevId()));
        if (dev == null) {
            AppUtils.showToast(this, this.getString(R.string.TS_无设备));
            return;
        }
        int[] cmds = RFDevUtil.getCmdsByType(dev.getTypeInt());
        if (cmds == null || cmds.length == 0) {
            AppUtils.showToast(this, this.getString(R.string.TS_未知错误));
            return;
        }

        Intent intent = new Intent(this, WIFIRFDevCmdSelectAcitivty.class);
        intent.putExtra("cmd", rfTimer.getCmd());
        // Only the MD_LED command carries a parameter, read from byte 0 of "other", so only then
        // is it passed to the picker.
        if (rfTimer.getCmd() == RFDevUtil.MD_LED) {
            intent.putExtra("parm", BitUtil.unsignedByteToInt(rfTimer.getOther()[0]));
        }
        intent.putExtra("title", getString(R.string.RFDSRW_选择动作));
        intent.putExtra("type", dev.getTypeInt());
        // The command picker's reply comes back as request code 1 in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void openChoseRFDev() {
        // devClass 0 matches the type-zero device list used for the preselect and the result
        // lookup. The current id goes along as devId, and the reply comes back as request code 3.
        if (RfDataCache.getInstance().getTypeZeroDevs().size() != 0) {
            Intent intent = new Intent(this, SelectRFDevActivity.class);
            intent.putExtra("title", getString(R.string.RFDSRW_选择RF设备));
            intent.putExtra("devClass", 0);
            intent.putExtra("devId", BitUtil.bytesToInt(rfTimer.getDevId()));
            startActivityForResult(intent, 3);
        } else {
            AppUtils.showToast(this, getString(R.string.TS_无设备));
        }

    }

    private void onTimeClicked() {
        // A one-time timer picks a full date and time stored as epoch seconds. Every other type
        // picks only hour and minute.
        if (rfTimer.getType() == RFTimerUtil.ONCE) {//一次性

            // Passed as the picker's range start, so earlier dates are not offered.
            final Calendar calendar = Calendar.getInstance();
            com.bigkoo.pickerview.builder.TimePickerBuilder twPickerView = new com.bigkoo.pickerview.builder.TimePickerBuilder(TimeTaskAddActivity.this, new com.bigkoo.pickerview.listener.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date, View v) {
                    isTimeChanged = true;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    Calendar nowTime = Calendar.getInstance();
                    long selectMiles = date.getTime();
                    long currTime = nowTime.getTime().getTime();

                    // 不允许选择早于当前一分钟以上的时间
                    if (selectMiles < currTime - 60 * 1000) {
                        AppUtils.showToast(TimeTaskAddActivity.this, TimeTaskAddActivity.this.getString(R.string.RFDSRW_选择时间));
                        return;
                    }

                    // Formatting to minute precision and parsing back drops the seconds. The
                    // result is divided by 1000 and written into bytes 4-7 in the order intToBytes
                    // returns.
                    String showTime = TimeUtils.formatDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    long millis = TimeUtils.parseDateToMillis(showTime);
                    long second = millis / 1000;
                    byte[] time = new byte[8];
                    byte[] secondBytes = BitUtil.intToBytes((int) second);
                    time[4] = secondBytes[0];
                    time[5] = secondBytes[1];
                    time[6] = secondBytes[2];
                    time[7] = secondBytes[3];
                    rfTimer.setTime(time);
                    textview_exectime.setText(showTime);
                }
            });
            // The flags show year, month, day, hour and minute, and hide seconds.
            twPickerView.setType(new boolean[]{true, true, true, true, true, false});
            twPickerView.setRangDate(calendar, null);
            twPickerView.setCancelText(getString(R.string.取消));
            twPickerView.setSubmitText(getString(R.string.确定));
            twPickerView.setTitleText("");
            twPickerView.setLabel("", "", "", "", "", "");
            twPickerView.build().show();
        } else {
            com.bigkoo.pickerview.builder.TimePickerBuilder twPickerView = new com.bigkoo.pickerview.builder.TimePickerBuilder(TimeTaskAddActivity.this, new com.bigkoo.pickerview.listener.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date, View v) {
                    isTimeChanged = true;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    byte[] time = new byte[8];
                    // Bytes 6 and 7 hold the hour and minute as picked. Conversion for the gateway
                    // happens at confirm.
                    time[6] = BitUtil.shortToByte((short) calendar.get(Calendar.HOUR_OF_DAY));
                    time[7] = BitUtil.shortToByte((short) calendar.get(Calendar.MINUTE));
                    rfTimer.setTime(time);
                    textview_exectime.setText(RFTimerUtil.getTimerHM(rfTimer.getTime()));
                }
            });
            // Only the hour and minute columns are shown.
            twPickerView.setType(new boolean[]{false, false, false, true, true, false});
            twPickerView.setCancelText(getString(R.string.取消));
            twPickerView.setSubmitText(getString(R.string.确定));
            twPickerView.setTitleText("");
            twPickerView.setLabel("", "", "", "", "", "");
            twPickerView.build().show();
        }
    }

    /**
     * Passes the current type and flag byte so the type screen starts from them. Its reply comes
     * back as request code 2.
     */
    private void openChoseTimeType() {
        Intent intent = new Intent(TimeTaskAddActivity.this, TimeTypeActivity.class);
        int type = rfTimer.getType();
        byte week = rfTimer.getFlge();
        intent.putExtra("type", type);
        intent.putExtra("week", week);
        startActivityForResult(intent, 2);
    }

    /**
     * Results count only when resultCode is 1. Request codes 1, 2 and 3 match openChoseCMD,
     * openChoseTimeType and openChoseRFDev.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            int cmd = data.getIntExtra("cmd", -1);
            int parm = data.getIntExtra("parm", -1);
            // A missing parameter becomes 0, and shortToByte puts it into byte 0 of "other".
            parm = parm == -1 ? 0 : parm;
            if (cmd < 0) {
                AppUtils.showToast(this, this.getString(R.string.RFDSRW_选择动作));
                return;
            }
            RFDev rfDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(rfTimer.getDevId()));
            rfTimer.setCmd(cmd);
            rfTimer.getOther()[0] = BitUtil.shortToByte((short) parm);
            textview_devstatus.setText(RFDevUtil.getCMDString(rfTimer.getCmd(), parm, rfDev.getTypeInt()));

        } else if (requestCode == 2 && resultCode == 1) {
            // The flag arrives straight from the type screen, so joinWeekNames gets it directly.
            // initData, by contrast, first runs the stored flag through toTimeSetting.
            int type = data.getIntExtra("type", -1);
            byte week = data.getByteExtra("week", (byte) 0x00);

            isWeekChanged = true;

            System.out.println("========= " + type + "  ------------  " + week);

            rfTimer.setType((short) type);
            rfTimer.setFlge(week);
            if (rfTimer.getType() == RFTimerUtil.EVERY_WEEK) {// 周循环类型
                String[] weeks = getResources().getStringArray(R.array.day_of_week);
                String wDay = TimeUtils.joinWeekNames(rfTimer.getFlge(), weeks);
                textview_timertype.setText(wDay);//周循环
            } else {// 非周循环类型
                textview_timertype.setText(RFTimerUtil.getTimeType(rfTimer.getType()));
            }

            // A new type needs a time in a different shape, so the time is cleared to 8 zero bytes
            // and the field emptied. checkTimeSelected then asks for a fresh pick.
            rfTimer.setTime(new byte[8]);
            textview_exectime.setText("");
        } else if (requestCode == 3 && resultCode == 1) {
            // The returned int id is matched against each cached device's byte id. If more than
            // one device matches, the last one is kept.
            int devId = data.getIntExtra("devId", -1);
            if (devId < 0) return;
            List<RFDev> rfDevList = RfDataCache.getInstance().getTypeZeroDevs();
            RFDev selectedDev = null;
            for (RFDev rfDev : rfDevList) {
                if (BitUtil.bytesToInt(rfDev.getId()) == devId) {
                    selectedDev = rfDev;
                }
            }
            if (selectedDev == null) {
                return;
            }
            // Changing the device resets the command to the first one for the new type and clears
            // the parameter bytes, since the old command may not apply.
            int[] cmds = RFDevUtil.getCmdsByType(selectedDev.getTypeInt());
            rfTimer.setCmd(cmds[0]);
            rfTimer.setOther(new byte[]{0, 0, 0, 0});
            rfTimer.setDevId(selectedDev.getId());
            textview_devname.setText(selectedDev.getName());
            textview_devstatus.setText(RFDevUtil.getCMDString(rfTimer.getCmd(), BitUtil.unsignedByteToInt(rfTimer.getOther()[0]), selectedDev.getTypeInt()));
        }
    }
}

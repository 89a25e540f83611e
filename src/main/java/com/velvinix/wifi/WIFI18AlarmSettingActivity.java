/*
 * Edits a five-byte run-settings record on the current gateway. onCreate fills the delay choices,
 * wires the rows and asks the gateway for the record. When the reply arrives, runSet is set and
 * the labels are drawn. Bytes 0–1 hold a short that is shown with the seconds label and edited by
 * the delay picker. Bytes 2–3 hold minutes of the day, shown with the minutes label and edited by
 * the time picker. Byte 4 is the on/off flag. The pickers only write into runSet's bytes and
 * redraw; nothing reaches the gateway until confirm calls saveRunSet, which sends the whole record
 * back.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RunSet;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WIFI18AlarmSettingActivity extends Activity {


    private FontTextView backButton;

    private TextView doorAlarmText;
    private TextView delayText;
    private CheckBox switchCheckBox;

    private FontTextView confirmButton;

    /**
     * Holds the strings "10" to "120", filled in onCreate. Index i always holds the value i+10,
     * and showDelayPicker relies on that to turn a stored value into a picker index.
     */
    private List<String> delayValues;

    private LinearLayout secondRow;
    private LinearLayout thirdRow;

    private RunSet runSet;

    /**
     * Kept as the Activity context for the toasts shown inside the anonymous network callbacks.
     */
    private Activity self=this;

    /**
     * Sends a read request with a fresh sequence number and shows a wait dialog. The dialog is
     * dismissed on both failure and success, so a failed read leaves runSet null and the screen
     * unusable until it is reopened.
     */
    private void loadRunSet(){
        short seq=FrameCodec.nextSequence();
        byte[] data = RunSet.get(seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD waitDialog=AppUtils.createWaitDialog(this);
        NetSender.sendToGateway(data, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self,self.getString( R.string.TS_操作失败));
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                waitDialog.dismiss();
                // runSet stays null until this reply arrives; until then the pickers and
                // saveRunSet do nothing.
                runSet=RunSet.getRunSetObj(packet);
                updateViews();
            }
        }, 10,GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Creates the list here so it exists before onCreate appends the delay values to it.
     */
    public WIFI18AlarmSettingActivity(){
        delayValues =new ArrayList<>();
    }

    private void showDelayPicker(){
        if(runSet==null){
            return;
        }

        // Stays 0, the "10" entry, when the record is missing or is not exactly five bytes long.
        int selectOption=0;

        if(runSet.getBytes()!=null && runSet.getBytes().length==5){
            byte[] delayBytes=new byte[]{runSet.getBytes()[0],runSet.getBytes()[1]};
            short delay=BitUtil.bytesToShort(delayBytes);
            // Turns the stored short into a list index. For example, a stored 30 gives index 20,
            // which holds "30".
            selectOption=delay-10;
        }

        OptionsPickerBuilder builder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3, View v) {
                // Reads the chosen string back, parses it and encodes it with
                // BitUtil.shortToBytes. This is the same helper pair that updateViews uses to
                // decode it.
                String value=delayValues.get(option1);
                byte[] delayBytes=BitUtil.shortToBytes((short)Integer.parseInt(value));
                // Writes into the array from runSet.getBytes(). Nothing is sent here; the change
                // reaches the gateway only through saveRunSet.
                runSet.getBytes()[0]=delayBytes[0];
                runSet.getBytes()[1]=delayBytes[1];
                updateViews();
            }
        });
        builder.setSubmitText(getString(R.string.确定));
        builder.setCancelText(getString(R.string.取消));
        builder.setTitleText("");
        OptionsPickerView<String> picker = builder.build();
        picker.setPicker(delayValues);//一级选择器
        picker.setSelectOptions(selectOption);
        picker.show();

    }


    private void showTimePicker() {
        if(runSet==null){
            return;
        }
        Calendar selectedDate = Calendar.getInstance();
        if(runSet.getBytes()!=null && runSet.getBytes().length==5){
            // Bytes 2–3 count minutes since midnight. For example, 450 gives hour 450/60 = 7 and
            // minute 450%60 = 30, which is 07:30.
            byte[] timeBytes=new byte[]{runSet.getBytes()[2],runSet.getBytes()[3]};
            short minutes = BitUtil.bytesToShort(timeBytes);
            selectedDate.set(Calendar.HOUR_OF_DAY,minutes/60);
            selectedDate.set(Calendar.MINUTE,minutes%60);
        }else{
            selectedDate.set(Calendar.HOUR_OF_DAY,0);
            selectedDate.set(Calendar.MINUTE,0);
        }
        TimePickerBuilder builder=new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar selected = Calendar.getInstance();
                selected.setTime(date);
                // This is the inverse of the split above: 07:30 gives 7*60+30 = 450, stored back
                // into bytes 2–3.
                int minutes = selected.get(Calendar.HOUR_OF_DAY)*60+ selected.get(Calendar.MINUTE);
                byte[] timeBytes= BitUtil.shortToBytes((short)minutes);
                runSet.getBytes()[2]=timeBytes[0];
                runSet.getBytes()[3]=timeBytes[1];
                updateViews();

            }
        });

        // The six flags follow the library's year, month, day, hour, minute, second order, so only
        // the hour and minute columns are shown.
        builder.setType(new boolean[]{false, false, false, true, true, false});
        builder.setCancelText(getString(R.string.取消));
        builder.setSubmitText(getString(R.string.确定));
        builder.setDate(selectedDate);
        builder.setTitleText("");
        // Blank labels for all six columns remove the unit text beside each wheel.
        builder.setLabel("","","","","","");

        builder.build().show();
    }

    /**
     * Does nothing until loadRunSet has loaded runSet. Byte 4 is copied from the checkbox just
     * before encoding, so toggling the switch changes nothing until confirm.
     */
    private void saveRunSet(){
        if(runSet==null){
            return;
        }
        if(switchCheckBox.isChecked()){
            runSet.getBytes()[4]=(byte)1;
        }else{
            runSet.getBytes()[4]=(byte)0;
        }
        short seq = FrameCodec.nextSequence();
        byte[] request= RunSet.setRunSet(seq, GatewayCache.getInstance().getCurrentGateway(),runSet);
        final KProgressHUD waitDialog=AppUtils.createWaitDialog(this);
        // On failure, the toast text comes from DeviceErrorMessages for the returned code. On
        // success, it shows a generic success message and redraws from runSet.
        NetSender.sendAuto(request, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                waitDialog.dismiss();
                AppUtils.showToast(self,DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                waitDialog.dismiss();
                AppUtils.showToast(self,self.getString(R.string.TS_操作成功));
                updateViews();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO,false);
    }

    /**
     * Draws only when the record is exactly five bytes. Otherwise the labels and checkbox keep
     * whatever they showed before.
     */
    private void updateViews(){
        if(runSet.getBytes()!=null && runSet.getBytes().length==5){
            byte[] delayBytes=new byte[]{runSet.getBytes()[0],runSet.getBytes()[1]};
            short second = BitUtil.bytesToShort(delayBytes);

            byte[] timeBytes=new byte[]{runSet.getBytes()[2],runSet.getBytes()[3]};
            short minutes = BitUtil.bytesToShort(timeBytes);

            // Byte 4 is read unsigned. Only the value 1 checks the box; any other value unchecks
            // it.
            int on = BitUtil.unsignedByteToInt(runSet.getBytes()[4]);

            if(on==1){
                switchCheckBox.setChecked(true);
            }else{
                switchCheckBox.setChecked(false);
            }

            // The minutes from bytes 2–3 go to delayText, and the short from bytes 0–1 goes to
            // doorAlarmText with the seconds unit.
            delayText.setText(minutes+this.getString(R.string.分钟));
            doorAlarmText.setText(second+this.getString(R.string.秒));
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.select_item_back);
        confirmButton=findViewById(R.id.newmodconfirm);
        secondRow = findViewById(R.id.row2);
        thirdRow = findViewById(R.id.row3);

        delayText=findViewById(R.id.yanchigaojing_text);
        doorAlarmText = findViewById(R.id.guanmentixing_text);

        switchCheckBox=findViewById(R.id.onoff_checkBox);

        // Back closes the screen without saving, so picker edits that were not confirmed are
        // dropped.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRunSet();
            }
        });

        // Row 2 opens the time-of-day picker (bytes 2–3), and row 3 opens the delay picker (bytes
        // 0–1).
        secondRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 showTimePicker();
            }
        });

        thirdRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelayPicker();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_18_alarm_setting_activity);

        initViews();

        // Adds 111 entries, from 10 to 120 inclusive.
        for(Integer m=10;m<=120;m++){
            delayValues.add(m+"");
        }


        // Runs after initViews and after the list is filled, because the reply handler calls
        // updateViews, which needs the views.
        loadRunSet();
    }
}

/*
 * Lets the user create, edit or delete one RF link task, which pairs a trigger device and command
 * with an execute device and command. initTaskData picks the mode from the "index" extra. It then
 * fills editingTask, either with defaults taken from RfDataCache or with a clone of an entry in
 * LinkTaskListFragment.linkTaskList. The four rows open picker activities, and onActivityResult
 * writes each choice back into editingTask and refreshes its label. Confirm sends an add or edit
 * frame to the current gateway. Delete sends a delete frame. Each success updates the shared
 * static task list before the activity finishes.
 */
package com.velvinix.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFLinkTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.a433.SelectRFDevActivity;
import com.velvinix.activity.WIFIRFDevCmdSelectAcitivty;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

/**
 * 联动设置-- 添加或编辑RF联动任务
 */
public class LinkTaskAddActivity extends Activity implements View.OnClickListener {
    private TextView titleText;
    private FontTextView confirmButton;
    private FontTextView backButton;
    private LinearLayout triggerDevRow;
    private LinearLayout triggerCmdRow;
    private LinearLayout executeDevRow;
    private LinearLayout executeCmdRow;
    private LinearLayout bottomPanel;
    private TextView triggerDevName;
    private TextView triggerCmdText;
    private TextView executeDevName;
    private TextView executeCmdText;

    /**
     * Set to true only when an "index" extra is present. onClick uses it to choose between
     * updateTask and saveNewTask.
     */
    private boolean isEditMode=false;
    /**
     * Working copy that every picker result mutates. In edit mode it is a clone, so the list entry
     * stays unchanged until the gateway confirms the edit.
     */
    private RFLinkTask editingTask;
    /**
     * The list entry being edited. It stays null in create mode, where the delete panel is hidden,
     * so deleteTask and updateTask only run with it set.
     */
    private RFLinkTask originalTask;

    /**
     * 创建一个新的联动任务
     */
    private void saveNewTask() {
        // The same three checks guard updateTask. An execute command of -1 is the marker for "no
        // action chosen".
        if (editingTask.getTriggerDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择发射器));
            return;
        }
        if (editingTask.getExecuteDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备));
            return;
        }
        if (editingTask.getExecuteCmd() == -1) {
            AppUtils.showToast(this, getString(R.string.RFLDRW_选择动作));
            return;
        }
        // The same sequence number goes into the frame and to the sender, so both carry the same
        // value for this request.
        short seqno = FrameCodec.nextSequence();
        byte[] frame = RFLinkTask.addRFTLink(seqno, GatewayCache.getInstance().getCurrentGateway(),
                editingTask);
        final KProgressHUD hud = AppUtils.createWaitDialog(this);
        final LinkTaskAddActivity self = this;
        NetSender.sendAuto(frame, seqno, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet response) {
                // The reply payload is parsed back into a task. A null result is reported as a
                // failed operation and keeps the screen open.
                RFLinkTask task = RFLinkTask.getLinkTask(response.payload);
                hud.dismiss();

                if (task == null) {
                    AppUtils.showToast(self, getString(R.string.TS_操作失败));
                    return;
                }
                // The task rebuilt from the reply, not editingTask, is appended to the shared
                // static list, so the list screen shows the gateway's version.
                LinkTaskListFragment.linkTaskList.add(task);
                finish();
            }

            @Override
            public void onFailure(Integer failCode) {
                hud.dismiss();
                AppUtils.showToast(self, DeviceErrorMessages.getErrorMessage(failCode));
            }
        },10,GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO,false);
    }

    private void deleteTask() {
        short seqno = FrameCodec.nextSequence();
        // Only the id of the stored task is sent, so edits made to editingTask before deleting
        // play no part.
        byte[] frame = RFLinkTask.delRFTimer(seqno, GatewayCache.getInstance().getCurrentGateway(), originalTask.getId());
        final KProgressHUD hud = AppUtils.createWaitDialog(this);
        final LinkTaskAddActivity self = this;
        NetSender.sendToGateway(frame, seqno, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet response) {
                hud.dismiss();
                // On success the stored object itself is removed from the shared list without
                // reading the reply payload.
                LinkTaskListFragment.linkTaskList.remove(originalTask);
                finish();
            }

            @Override
            public void onFailure(Integer failCode) {
                hud.dismiss();
                AppUtils.showToast(self, DeviceErrorMessages.getErrorMessage(failCode));
            }
        },10,GatewayCache.getInstance().getCurrentGateway());

    }

    private void showDeleteConfirm() {
        AlertView alertView = new AlertView(getString(R.string.提示),
                getString(R.string.TS_确定要删除吗),
                getString(R.string.取消),
                null, new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Only a non-negative position runs the delete. The cancel button and dismissals
                // do nothing.
                if (position >= 0) {
                    deleteTask();
                }
            }
        });
        alertView.show();
    }

    private void initTaskData() {
        // A missing extra yields -1, which selects create mode. Any other value is a position in
        // LinkTaskListFragment.linkTaskList.
        int index = getIntent().getIntExtra("index", -1);
        if (index == -1) {
            //创建一个新的联动任务
            editingTask = new RFLinkTask();
            //默认使能，第八位为1，默认使能
            editingTask.setFlag(BitUtil.setBit((byte) 0, 7, true));
            // Index 0 of each four-byte "other" array holds the command parameter that the pickers
            // and getCMDString use. Starting at zero means "no parameter".
            editingTask.setTriggerOther(new byte[]{0, 0, 0, 0});
            editingTask.setExecuteOther(new byte[]{0, 0, 0, 0});

            //默认使用第一个发射器为触发条件
            if (RfDataCache.getInstance().getTypeOneDevs().size()>0) {
                RFDev first = RfDataCache.getInstance().getTypeOneDevs().get(0);
                editingTask.setTriggerDevId(first.getId());
                int[] cmdsByType = RFDevUtil.getCmdsByType( first.getTypeInt());
                editingTask.setTriggerCmd(cmdsByType[0]);
            }
            // The execute side works the same way but draws from the type-zero device list.
            if(RfDataCache.getInstance().getTypeZeroDevs().size()>0){
                RFDev dev = RfDataCache.getInstance().getTypeZeroDevs().get(0);
                editingTask.setExecuteDevId(dev.getId());
                int[] cmdsByType = RFDevUtil.getCmdsByType(dev.getTypeInt());
                editingTask.setExecuteCmd(cmdsByType[0]);
            }
            // The bottom panel acts as the delete button, so it is hidden when there is no stored
            // task to delete.
            bottomPanel.setVisibility(View.GONE);
        }else{
            //编辑已经存在的联动任务
            titleText.setText(getString(R.string.RFLDRW_联动任务));
            isEditMode=true;
            originalTask = LinkTaskListFragment.linkTaskList.get(index);
            try{
                // The clone isolates edits. If cloning fails, the activity finishes.
                editingTask = (RFLinkTask) originalTask.clone();//拷贝出要编辑的新对象
            }catch (CloneNotSupportedException e){
                finish();
                e.printStackTrace();
            }
        }

        // Labels are resolved through the cache by the integer form of the byte id. Each label
        // shows the command text built from the command, the parameter byte read as unsigned, and
        // the device type.
        RFDev trigerDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editingTask.getTriggerDevId()));
        if(trigerDev!=null) {
            triggerDevName.setText(trigerDev.getName());
            triggerCmdText.setText(RFDevUtil.getCMDString(editingTask.getTriggerCmd(),
                    BitUtil.unsignedByteToInt(editingTask.getTriggerOther()[0]),trigerDev.getTypeInt()));
        }else{
            // When the cache has no device with that id, both labels show "***" instead of stale
            // or empty text.
            triggerDevName.setText("***");
            triggerCmdText.setText("***");
        }
        RFDev executeDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editingTask.getExecuteDevId()));
        if(executeDev!=null){
            executeDevName.setText(executeDev.getName());
            executeCmdText.setText(RFDevUtil.getCMDString(editingTask.getExecuteCmd(),
                    BitUtil.unsignedByteToInt(editingTask.getExecuteOther()[0]),executeDev.getTypeInt()));
        }else{
            executeDevName.setText("***");
            executeCmdText.setText("***");
        }

    }

    /**
     * Opens the command picker for the execute device under request code 2. It stops with a toast
     * if no device is chosen, the device is no longer cached, or its type lists no commands.
     */
    private void pickExecuteCmd(){
        if(editingTask.getExecuteDevId()==null){
            AppUtils.showToast(this,getString(R.string.TS_请选择设备));
            return;
        }
        RFDev executeDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editingTask.getExecuteDevId()));
        if(executeDev==null){
            AppUtils.showToast(this,getString(R.string.TS_无设备));
            return;
        }
        int[] cmdsByType = RFDevUtil.getCmdsByType(executeDev.getTypeInt());
        if (cmdsByType == null || cmdsByType.length == 0) {
            AppUtils.showToast(this,getString(R.string.TS_未知错误));
            return;
        }
        Intent intent = new Intent(this, WIFIRFDevCmdSelectAcitivty.class);
        intent.putExtra("cmd", editingTask.getExecuteCmd());
        // A parameter is passed only for MD_LED, so the picker can preselect it. For other
        // commands the picker gets no "parm" extra.
        if (editingTask.getExecuteCmd() == RFDevUtil.MD_LED) {
            intent.putExtra("parm", BitUtil.unsignedByteToInt(editingTask.getExecuteOther()[0]));
        }
        intent.putExtra("title", getString(R.string.RFLDRW_选择动作));
        intent.putExtra("type", executeDev.getTypeInt());
        startActivityForResult(intent, 2);

    }
    /**
     * Opens the device picker restricted to class 0 (the type-zero list) under request code 3. The
     * current execute id is passed for preselection.
     */
    private void pickExecuteDevice(){
        if(RfDataCache.getInstance().getTypeZeroDevs().size()==0){
            AppUtils.showToast(this,getString(R.string.TS_无设备));
            return;
        }
        Intent intent=new Intent(this,
                SelectRFDevActivity.class);
        intent.putExtra("title", getString(R.string.RFLDRW_选择RF设备));
        intent.putExtra("devClass", 0);//设备分类
        intent.putExtra("devId", BitUtil.bytesToInt(editingTask.getExecuteDevId()));
        startActivityForResult(intent, 3);
    }
    /**
     * Same as pickExecuteDevice but for class 1 (the type-one list) and request code 4, filling
     * the trigger side.
     */
    private void pickTriggerDevice(){
        if(RfDataCache.getInstance().getTypeOneDevs().size()==0){
            AppUtils.showToast(this,getString(R.string.TS_无设备));
            return;
        }
        Intent intent=new Intent(this,
                SelectRFDevActivity.class);
        intent.putExtra("title", getString(R.string.RFLDRW_选择RF设备));
        intent.putExtra("devClass", 1);
        intent.putExtra("devId", BitUtil.bytesToInt(editingTask.getTriggerDevId()));
        startActivityForResult(intent, 4);
    }
    /**
     * Mirror of pickExecuteCmd for the trigger device, using request code 1.
     */
    private void pickTriggerCmd(){
        if(editingTask.getTriggerDevId()==null){
            AppUtils.showToast(this,getString(R.string.TS_请选择发射器));
            return;
        }
        RFDev trigerDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editingTask.getTriggerDevId()));
        if(trigerDev==null){
            AppUtils.showToast(this,getString(R.string.TS_无设备));
            return;
        }
        int[] cmdsByType = RFDevUtil.getCmdsByType(trigerDev.getTypeInt());
        if (cmdsByType == null || cmdsByType.length == 0) {
            AppUtils.showToast(this,getString(R.string.TS_未知错误));
            return;
        }

        Intent intent = new Intent(this, WIFIRFDevCmdSelectAcitivty.class);
        intent.putExtra("cmd", editingTask.getTriggerCmd());
        if (editingTask.getTriggerCmd() == RFDevUtil.MD_LED) {
            intent.putExtra("parm", BitUtil.unsignedByteToInt(editingTask.getTriggerOther()[0]));
        }
        intent.putExtra("title", getString(R.string.RFLDRW_选择动作));
        intent.putExtra("type", trigerDev.getTypeInt());
        startActivityForResult(intent, 1);
    }

    /**
     * Looks up every view and routes all seven clickable views to onClick. initTaskData relies on
     * these fields already being set.
     */
    private void bindViews() {
        titleText= findViewById(R.id.pageTitle);
        confirmButton = findViewById(R.id.newmodconfirm);
        backButton = findViewById(R.id.select_item_back);
        triggerDevRow= findViewById(R.id.row1);
        triggerCmdRow= findViewById(R.id.row2);
        executeDevRow= findViewById(R.id.row3);
        executeCmdRow= findViewById(R.id.row4);
        triggerDevName= findViewById(R.id.textview_trans_name);
        triggerCmdText= findViewById(R.id.textview_trans_cmd);
        executeDevName= findViewById(R.id.textview_devname);
        executeCmdText= findViewById(R.id.textview_devstatus);
        bottomPanel= findViewById(R.id.devaddbottom_panel);

        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        triggerCmdRow.setOnClickListener(this);
        executeDevRow.setOnClickListener(this);
        triggerDevRow.setOnClickListener(this);
        executeCmdRow.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
    }

    /**
     * Reuses the saveNewTask checks and then sends an edit frame built from the working copy.
     */
    private void updateTask() {

        if (editingTask.getTriggerDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择发射器));
            return;
        }

        if (editingTask.getExecuteDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备));
            return;
        }
        if (editingTask.getExecuteCmd() == -1) {
            AppUtils.showToast(this, getString(R.string.RFLDRW_选择动作));
            return;
        }
        short seqno = FrameCodec.nextSequence();
        byte[] frame = RFLinkTask.eidtRFTimer(seqno,
                GatewayCache.getInstance().getCurrentGateway(), editingTask);
        final KProgressHUD hud = AppUtils.createWaitDialog(this);
        final LinkTaskAddActivity self = this;
        NetSender.sendToGateway(frame, seqno, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet response) {
                // As in saveNewTask, the reply is parsed and a null task keeps the screen open
                // with a failure toast.
                RFLinkTask task = RFLinkTask.getLinkTask(response.payload);
                hud.dismiss();
                if (task == null) {
                    AppUtils.showToast(self, getString(R.string.TS_操作失败));
                    return;

                }

                // The six trigger and execute fields from the reply are copied onto the existing
                // list object in place. The list keeps the same reference, and its screen sees the
                // edit without a replacement.
                originalTask.setTriggerDevId(task.getTriggerDevId());
                originalTask.setTriggerCmd(task.getTriggerCmd());
                originalTask.setTriggerOther(task.getTriggerOther());
                originalTask.setExecuteDevId(task.getExecuteDevId());
                originalTask.setExecuteCmd(task.getExecuteCmd());
                originalTask.setExecuteOther(task.getExecuteOther());
                finish();
            }

            @Override
            public void onFailure(Integer failCode) {
                hud.dismiss();
                AppUtils.showToast(self, DeviceErrorMessages.getErrorMessage(failCode));
            }
        },10,GatewayCache.getInstance().getCurrentGateway());
    }
    /**
     * Request codes: 1 trigger command, 2 execute command, 3 execute device, 4 trigger device.
     * Only a result code of 1 is applied, so a back press or other result leaves editingTask
     * unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int cmd;
        int parm;
        if (requestCode == 1 && resultCode == 1) {
            cmd = data.getIntExtra("cmd", -1);
            parm = data.getIntExtra("parm", -1);

            // A missing parameter is stored as 0. For example, a picker returning cmd with no
            // "parm" extra leaves index 0 of the other array at 0.
            if (parm == -1) {
                parm = 0;
            }
            // A negative command means nothing was chosen. A toast shows, and this and any later
            // branch are skipped.
            if (cmd < 0) {
                AppUtils.showToast(this, getString(R.string.RFLDRW_选择动作));
                return;
            }
            RFDev trigerDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editingTask.getTriggerDevId()));
            editingTask.setTriggerCmd(cmd);
            // The parameter is narrowed to a byte and written into the existing array in place.
            // The label is then rebuilt from the int value, not from the stored byte.
            editingTask.getTriggerOther()[0]= BitUtil.shortToByte((short) parm);

            triggerCmdText.setText(RFDevUtil.getCMDString(editingTask.getTriggerCmd(),parm,trigerDev.getTypeInt()));
        }

        if (requestCode == 2 && resultCode == 1) {
            cmd = data.getIntExtra("cmd", -1);
            parm = data.getIntExtra("parm", -1);
            if (parm == -1) {
                parm = 0;
            }
            if (cmd < 0) {
                AppUtils.showToast(this, getString(R.string.RFLDRW_选择动作));
                return;
            }

            RFDev executeDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editingTask.getExecuteDevId()));
            editingTask.setExecuteCmd( cmd);
            // Same in-place write as the trigger branch, but into the execute array.
            editingTask.getExecuteOther()[0]= BitUtil.shortToByte((short) parm);

            executeCmdText.setText(RFDevUtil.getCMDString(editingTask.getExecuteCmd(), parm,executeDev.getTypeInt()));
        }

        if(requestCode==3 && resultCode==1){

            // -1 means the picker returned no id. Any negative id is ignored.
            int devId = data.getIntExtra("devId", -1);
            if (devId < 0) {
                return;
            }
            RFDev selectedDev = null;
            // The loop does not break, so if two cached devices share an id, the later one is
            // used.
            for (RFDev rfDev : RfDataCache.getInstance().getTypeZeroDevs()) {
                if (BitUtil.bytesToInt(rfDev.getId()) == devId) {
                    selectedDev = rfDev;
                }
            }
            if (selectedDev == null) {
                return;
            }
            editingTask.setExecuteDevId(selectedDev.getId());
            int[] cmdsByType = RFDevUtil.getCmdsByType( selectedDev.getTypeInt());
            // Changing the device resets the command to the first one for its type and clears the
            // parameter bytes, since the old command may not exist for the new type.
            editingTask.setExecuteCmd(cmdsByType[0]);
            editingTask.setExecuteOther(new byte[]{0, 0, 0, 0});

            executeDevName.setText(selectedDev.getName());
            executeCmdText.setText(RFDevUtil.getCMDString(editingTask.getExecuteCmd(),
                    BitUtil.unsignedByteToInt(editingTask.getExecuteOther()[0]), selectedDev.getTypeInt()));
        }
        // Mirror of request 3 for the trigger side, searching the type-one list.
        if(requestCode==4 && resultCode==1){
            int devId = data.getIntExtra("devId", -1);
            if (devId < 0) {
                return;
            }
            RFDev selectedDev = null;
            for (RFDev rfDev : RfDataCache.getInstance().getTypeOneDevs()) {
                if (BitUtil.bytesToInt(rfDev.getId()) == devId) {
                    selectedDev = rfDev;
                }
            }
            if (selectedDev == null) {
                return;
            }
            editingTask.setTriggerDevId(selectedDev.getId());
            int[] cmdsByType = RFDevUtil.getCmdsByType(selectedDev.getTypeInt());
            editingTask.setTriggerCmd(cmdsByType[0]);
            // A fresh array replaces the old one, so a later parameter write never touches an
            // array shared with the previous trigger choice.
            editingTask.setTriggerOther(new byte[]{0, 0, 0, 0});

            triggerDevName.setText(selectedDev.getName());
            triggerCmdText.setText(RFDevUtil.getCMDString(editingTask.getTriggerCmd(),
                    BitUtil.unsignedByteToInt(editingTask.getTriggerOther()[0]), selectedDev.getTypeInt()));
        }
    }

    /**
     * Dispatches by view id: back, confirm, delete panel, and the four picker rows.
     */
    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_item_back:
                finish();
                break;
            case R.id.newmodconfirm:
                // Confirm runs an edit in edit mode and a create otherwise. Both validate before
                // sending.
                if(isEditMode)
                    updateTask();
                else
                    saveNewTask();
                break;
            case R.id.devaddbottom_panel:
                showDeleteConfirm();
                break;
            case R.id.row1:
                pickTriggerDevice();
                break;
            case R.id.row2:
                pickTriggerCmd();
                break;
            case R.id.row3:
                pickExecuteDevice();
                break;
            case R.id.row4:
                pickExecuteCmd();
                break;

        }
    }

    /**
     * bindViews must run before initTaskData, because initTaskData writes to the title, the labels
     * and the bottom panel.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_task_add_new);
        bindViews();
        initTaskData();
    }

}

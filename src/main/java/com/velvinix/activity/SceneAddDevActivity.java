/*
 * Lets the user add, change or delete one device task of a scene. loadTaskData picks the scene
 * from the "index" extra and the task from "taskIndex". A taskIndex out of range means a new task,
 * filled in with the first device not yet in the scene and that device's first command. Otherwise
 * the cached task is cloned into editTask, so edits stay off the cache until the gateway agrees.
 * The device and command pickers return through onActivityResult, with request codes 2 and 1, and
 * write into editTask. The confirm and delete buttons send add, edit or delete frames, and their
 * success callbacks change the scene's task list or sourceTask before finishing.
 */
package com.velvinix.activity;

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
import com.core.net.model.Scene;
import com.core.net.model.SceneTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.a433.SelectRFDevActivity;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;

public class SceneAddDevActivity extends Activity implements View.OnClickListener {
    private TextView titleText;
    private FontTextView backButton, confirmButton;
    private LinearLayout bottomPanel;
    private TextView deviceNameText, deviceStatusText;
    private LinearLayout statusSelectLayout, deviceItemLayout;
    /**
     * Static, so it is shared by every instance of this screen and stays set after finish().
     * loadTaskData assigns it each time the screen opens.
     */
    public static Scene scene;
    /**
     * The cached task being edited. It stays null when adding, and only updateTask's success
     * callback writes to it.
     */
    private SceneTask sourceTask;
    /**
     * Working copy that the pickers change: a clone when editing, a fresh task when adding.
     */
    private SceneTask editTask;
    /**
     * Set only when an existing task was loaded; it sends the confirm button to updateTask instead
     * of saveNewTask.
     */
    private boolean isEdit = false;

    private void saveNewTask() {
        // A missing working task and a task without a device id both stop here with a prompt.
        if (editTask == null || editTask.getDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备));
            return;
        }

        // A command value of 0 counts as "no action chosen".
        if (editTask.getCmd() == 0) {
            AppUtils.showToast(this, getString(R.string.QJSZ_选择动作));
            return;
        }

        SceneAddDevActivity act = this;
        short seq = FrameCodec.nextSequence();
        // The task is added by scene id, and the same seq is passed to sendToGateway below.
        byte[] command = SceneTask.addSceneTask(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId(), editTask);
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);

        NetSender.sendToGateway(command, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(act, DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object param, MessageParser.Packet packet) {
                dialog.dismiss();
                AppUtils.showToast(act, act.getString(R.string.TS_操作成功));
                // Creates the task list on first use, so the first task of a scene can be added.
                if (scene.getSceneTasks() == null)
                    scene.setSceneTasks(new ArrayList<SceneTask>());
                // Stores the task decoded from the reply payload rather than editTask, so the
                // cache holds the gateway's version.
                SceneTask addedTask = SceneTask.getAddRevSceneTask(packet.payload);

                scene.getSceneTasks().add(addedTask);
                finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void deleteTask(){
        SceneAddDevActivity act = this;
        short seq = FrameCodec.nextSequence();
        // Deletes by the id of the cached task, not the working copy.
        byte[] command = SceneTask.delSceneTask(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId(), sourceTask.getId());
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);

        NetSender.sendToGateway(command, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(act, DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object param, MessageParser.Packet packet) {
                dialog.dismiss();
                AppUtils.showToast(act, act.getString(R.string.TS_操作成功));
                // Removes the same instance that loadTaskData took from the list.
                scene.getSceneTasks().remove(sourceTask);
                finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void showDeleteConfirm(){
        AlertView alert = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null,
                new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // AlertView gets only one button besides cancel, so a position of 0 or more means
                // the user confirmed.
                if(position>=0)
                    SceneAddDevActivity.this.deleteTask();
            }
        });
        alert.show();
    }

    private void loadTaskData() {
        int index = getIntent().getIntExtra("index", -1);
        // A missing or out-of-range scene index closes the screen before anything reads scene.
        if (index < 0 || index >= RfDataCache.getInstance().getScenes().size()) {
            finish();
            return;
        }
        scene = RfDataCache.getInstance().getScenes().get(index);
        int taskIndex = getIntent().getIntExtra("taskIndex", -1);

        // The default of -1, or any index past the end, puts the screen into add mode and hides
        // the delete panel.
        if (taskIndex < 0 || taskIndex >= scene.getSceneTasks().size()) {
            bottomPanel.setVisibility(View.GONE);
            editTask = new SceneTask();
            // With no free device, editTask stays without device or command, and the two texts
            // keep their layout values.
            if (RfDataCache.getInstance().getDevsNotInScene(scene).size() <= 0)
                return;
            RFDev dev = RfDataCache.getInstance().getDevsNotInScene(scene).get(0);
            editTask.setDevId(dev.getId());
            int[] cmds = RFDevUtil.getCmdsByType(dev.getTypeInt());
            // The device type's first command becomes the default action. For example, a type
            // whose list starts with MD_LED opens with that action selected.
            editTask.setCmd(cmds[0]);
            deviceNameText.setText(dev.getName());
            deviceStatusText.setText(RFDevUtil.getCMDString(editTask.getCmd(), BitUtil.unsignedByteToInt(editTask.getOther()[0]),
                    dev.getTypeInt()));
        } else {
            sourceTask = scene.getSceneTasks().get(taskIndex);
            try{
                // Edits go to the clone, so backing out leaves the cached task unchanged.
                editTask=(SceneTask) sourceTask.clone();
            }catch (CloneNotSupportedException e){
                e.printStackTrace();
                AppUtils.showToast(this, getString(R.string.TS_操作失败));
                finish();
            }
            titleText.setText(getString(R.string.QJSZ_RF设备));
            isEdit = true;

            // Device ids are stored as bytes and turned into an int for the cache lookup. An
            // unknown id shows placeholder text instead of a name.
            RFDev dev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(sourceTask.getDevId()) );
            if(dev!=null) {
                deviceNameText.setText(dev.getName());
                deviceStatusText.setText(RFDevUtil.getCMDString(editTask.getCmd(), BitUtil.unsignedByteToInt(editTask.getOther()[0]), dev.getTypeInt()));
            }else {
                deviceNameText.setText("***");
                deviceStatusText.setText("***");
            }
        }
    }

    private void selectCmd() {
        // The guard tests the command rather than the device, and shows the "choose a device"
        // prompt.
        if (editTask == null || editTask.getCmd() == 0) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备));
            return;
        }

        RFDev dev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editTask.getDevId()));
        if (dev == null) {
            AppUtils.showToast(this, getString(R.string.TS_无设备));
            return;
        }

        int[] cmds = RFDevUtil.getCmdsByType(dev.getTypeInt());
        if (cmds == null || cmds.length == 0) {
            AppUtils.showToast(this, getString(R.string.TS_未知错误));
            return;
        }

        Intent intent = new Intent(this, WIFIRFDevCmdSelectAcitivty.class);
        intent.putExtra("cmd", editTask.getCmd());
        // Only the MD_LED command sends its current parameter, which is the first byte of other as
        // an unsigned value, for example 200 instead of -56.
        if (editTask.getCmd() == RFDevUtil.MD_LED)
            intent.putExtra("parm", BitUtil.unsignedByteToInt(editTask.getOther()[0]));
        intent.putExtra("title", getString(R.string.RFDSRW_选择动作));
        intent.putExtra("type", dev.getTypeInt());
        // Request code 1 is matched in onActivityResult to handle the chosen command.
        startActivityForResult(intent, 1);
    }

    private void selectDevice() {
        if (RfDataCache.getInstance().getDevsNotInScene(scene).size() == 0) {
            AppUtils.showToast(this, getString(R.string.TS_无设备));
            return;
        }

        Intent intent = new Intent(this, SelectRFDevActivity.class);
        intent.putExtra("title", getString(R.string.QJSZ_RF设备));
        intent.putExtra("devClass", 10);
        // Sends the current device id so the picker knows the present choice.
        intent.putExtra("devId",BitUtil.bytesToInt( editTask.getDevId()));
        // Request code 2 is matched in onActivityResult to handle the chosen device.
        startActivityForResult(intent, 2);
    }

    private void bindViews() {
        titleText = findViewById(R.id.pageTitle);
        backButton = findViewById(R.id.roomgrid_back);
        confirmButton = findViewById(R.id.newmodconfirm);
        bottomPanel = findViewById(R.id.bottom_panel);
        deviceNameText = findViewById(R.id.textview_scenetask_device_nane);
        deviceStatusText = findViewById(R.id.textview_scenetask_device_status);
        statusSelectLayout = findViewById(R.id.select_device_status);
        deviceItemLayout = findViewById(R.id.select_device_item);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
        statusSelectLayout.setOnClickListener(this);
        deviceItemLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.roomgrid_back:
                this.finish();
                break;
            case R.id.bottom_panel:
                showDeleteConfirm();
                break;
            case R.id.select_device_item:
                selectDevice();
                break;
            case R.id.select_device_status:
                selectCmd();
                break;
            case R.id.newmodconfirm:
                if (isEdit)
                    updateTask();
                else
                    saveNewTask();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add_task_new);
        bindViews();
        // Must run after bindViews, because it writes to the bound text views and the bottom
        // panel.
        loadTaskData();
    }

    private void updateTask(){
        if (editTask == null || editTask.getDevId() == null) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备));
            return;
        }

        if (editTask.getCmd() == 0) {
            AppUtils.showToast(this, getString(R.string.QJSZ_选择动作));
            return;
        }

        SceneAddDevActivity act = this;
        short seq = FrameCodec.nextSequence();
        // Sends the whole working copy under the scene id; the cache is left alone until the
        // reply.
        byte[] command = SceneTask.editSceneTask(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId(), editTask);
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);

        NetSender.sendToGateway(command, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(act, DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object param, MessageParser.Packet packet) {
                dialog.dismiss();
                AppUtils.showToast(act, act.getString(R.string.TS_操作成功));
                // Copies device, command and other from the working copy into the cached task only
                // once the gateway has accepted the change.
                sourceTask.setDevId(editTask.getDevId());
                sourceTask.setCmd(editTask.getCmd());
                sourceTask.setOther(editTask.getOther());

                finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both pickers report success with result code 1, not RESULT_OK (-1), so a RESULT_OK
        // return is ignored here.
        if (requestCode == 1 && resultCode == 1) {
            int cmd = data.getIntExtra("cmd", -1);
            // A missing "parm" gives -1, which is still cast to a short and then stored as the
            // first byte of other below.
            int parm = data.getIntExtra("parm", -1);
            if (cmd < 0) {
                AppUtils.showToast(this, getString(R.string.QJSZ_选择动作));
                return;
            }

            RFDev dev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(editTask.getDevId()));
            editTask.setCmd(cmd);
            editTask.getOther()[0] = BitUtil.shortToByte((short) parm);
            deviceStatusText.setText(RFDevUtil.getCMDString(editTask.getCmd(), parm, dev.getTypeInt()));
        }

        if (requestCode == 2 && resultCode == 1) {
            int devId = data.getIntExtra("devId", -1);
            if (devId < 0)
                return;

            RFDev dev=null;
            // Matches on bytesToInt of each id. The loop does not stop early, so the last match
            // wins.
            for (RFDev rfDev:RfDataCache.getInstance().getTypeZeroDevs())
                if(BitUtil.bytesToInt(rfDev.getId()) == devId)
                    dev=rfDev;

            if(dev==null){ return; }
            editTask.setDevId(dev.getId());
            int[] cmds = RFDevUtil.getCmdsByType(dev.getTypeInt());
            // Changing the device resets the action to that device's first command and other to
            // four zero bytes, so an earlier device's parameter is not carried over.
            editTask.setCmd(cmds[0]);
            editTask.setOther(new byte[]{0, 0, 0, 0});
            deviceNameText.setText(dev.getName());
            deviceStatusText.setText(RFDevUtil.getCMDString(editTask.getCmd(), BitUtil.unsignedByteToInt(editTask.getOther()[0]),
                    dev.getTypeInt()));
        }
    }
}

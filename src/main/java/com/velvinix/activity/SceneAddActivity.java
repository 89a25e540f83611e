/*
 * Lets the user create a scene, or rename, retype and delete an existing one. The choice rests on
 * the "index" intent extra. onCreate loads the scene at that index from RfDataCache, or leaves
 * scene null for a new one, and shows the delete panel only when editing. Confirm and delete each
 * validate what they need, then build a command frame for the current gateway with a fresh
 * sequence number and send it through NetSender. Only a success reply changes the cached scene
 * list: add, change fields in place, or remove. The activity then finishes. The chosen scene type
 * lives in SceneTypeAdapter, which grid taps update.
 */
package com.velvinix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFSceneUtil;
import com.core.net.model.Scene;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.devicelist.SceneTypeAdapter;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

public class SceneAddActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private FontTextView backButton, confirmButton;
    private EditText nameEdit;
    private GridView typeGrid;
    private SceneTypeAdapter adapter;
    private TextView titleText;
    /**
     * Null when creating. In edit mode it is the very instance held in RfDataCache, so setting its
     * fields changes the cache directly. onClick checks it for null to choose between add and
     * update.
     */
    private Scene scene;//修改时的情景
    private LinearLayout bottomPanel;
    /**
     * Stays -1 unless the "index" extra is present; any value of 0 or more switches the screen to
     * edit mode.
     */
    private int sceneIndex=-1;

    /**
     * Checks the typed name, sends an add-scene frame and, only after the gateway replies with
     * success, puts the new scene into the cache.
     */
    private void saveNewScene() {
        String name = nameEdit.getText().toString();
        // An empty name shows a prompt and nothing is sent.
        if (name == null || "".equals(name)) {
            AppUtils.showToast(this, getString(R.string.QJSZ_请输入情景名字));
            return;
        }

        // The limit counts the bytes from stringToBytes, not characters. In UTF-8 "Kitchen" is 7
        // bytes and passes, while six three-byte CJK characters make 18 bytes and are refused.
        // updateScene applies the same 16-byte rule.
        if (BitUtil.stringToBytes(name).length > 16) {
            AppUtils.showToast(this, getString(R.string.TS_情景名称不能超过n个字符, 16));
            return;
        }

        // Only name and type are set locally; the id of the stored scene comes from the gateway
        // reply.
        Scene newScene = new Scene();
        newScene.setName(name);
        newScene.setType(adapter.getSelectedType());

        // Keeps the activity reachable inside the anonymous callback, where this refers to the
        // callback.
        SceneAddActivity act = this;
        // The same sequence number goes into the frame and into sendToGateway, so the two calls
        // must share this one value.
        short seq = FrameCodec.nextSequence();
        byte[] command = Scene.addScene(seq, GatewayCache.getInstance().getCurrentGateway(), newScene);
        // The wait dialog is dismissed in both callback branches, so neither path leaves it open.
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
                // The cache receives the scene decoded from the reply payload, not newScene, so
                // the stored entry carries what the gateway returned.
                Scene addedScene = Scene.getScene(packet.payload);
                RfDataCache.getInstance().getScenes().add(addedScene);
                finish();
                // finish() does not stop the rest of the callback, so the scene list can still be
                // opened when the caller set "isGrid" to true.
                if(getIntent().getBooleanExtra("isGrid", false))
                    goToSceneList();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * AlertView gets only one button besides cancel, the confirm one, so a position of 0 or more
     * means confirm.
     */
    private void showDeleteConfirm(){
        AlertView alert = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null,
                new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if(position>=0)
                    deleteScene();
            }
        });
        alert.show();
    }

    /**
     * Needs scene to be set. The bottom panel that leads here is visible only in edit mode.
     */
    private void deleteScene(){
        SceneAddActivity act = this;
        short seq = FrameCodec.nextSequence();
        byte[] command = Scene.delScene(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId());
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
                // Removes the same cached instance that onCreate took from the list.
                RfDataCache.getInstance().getScenes().remove(scene);
                finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void bindViews() {
        backButton = findViewById(R.id.scenegrid_back);
        confirmButton = findViewById(R.id.scenegrid_modok);
        nameEdit = findViewById(R.id.scenename_edit);
        typeGrid = findViewById(R.id.gridView);
        titleText = findViewById(R.id.pageTitle);
        bottomPanel = findViewById(R.id.bottom_panel);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scenegrid_back:
                finish();
                break;

            case R.id.bottom_panel:
                showDeleteConfirm();
                break;

            case R.id.scenegrid_modok:
                // Whether scene is null, not sceneIndex, decides add or update.
                if(scene==null)
                    saveNewScene();
                else
                    updateScene();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add_new);
        bindViews();
        adapter = new SceneTypeAdapter(this);
        typeGrid.setAdapter(adapter);
        typeGrid.setOnItemClickListener(this);
        sceneIndex=getIntent().getIntExtra("index", -1);
        if(sceneIndex >= 0) {
            titleText.setText(getString(R.string.QJSZ_情景));
            // Takes the cached object itself rather than a copy, so updateScene's field changes
            // show up in every holder of the list.
            scene = RfDataCache.getInstance().getScenes().get(sceneIndex);
            bottomPanel.setVisibility(View.VISIBLE);
        }else{
            bottomPanel.setVisibility(View.GONE);
        }

        if(scene!=null){
            nameEdit.setText(scene.getName());
            adapter.setSelectedType(scene.getType());
        }

        adapter.setItems(RFSceneUtil.getSceneTypeList());
        adapter.notifyDataSetChanged();
    }

    private void goToSceneList(){
        Intent i = new Intent(this, SceneListActivity.class);
        startActivity(i);
    }

    /**
     * Applies the same name checks as saveNewScene, sends an edit frame by scene id, and changes
     * the cached scene only after success.
     */
    private void updateScene(){
        String name = nameEdit.getText().toString();
        if (name == null || "".equals(name)) {
            AppUtils.showToast(this, getString(R.string.QJSZ_请输入情景名字));
            return;
        }

        if (BitUtil.stringToBytes(name).length > 16) {
            AppUtils.showToast(this, getString(R.string.TS_情景名称不能超过n个字符, 16));
            return;
        }

        SceneAddActivity act = this;
        short seq = FrameCodec.nextSequence();
        byte[] command = Scene.editScene(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId(), name, adapter.getSelectedType());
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
                // name is the value captured when the frame was sent, so the cache matches what
                // went to the gateway.
                act.scene.setName(name);
                act.scene.setType(adapter.getSelectedType());
                finish();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped type as selected and redraws the grid; the confirm handlers read that
        // selection.
        adapter.selectIndex(position);
        adapter.notifyDataSetChanged();
    }
}

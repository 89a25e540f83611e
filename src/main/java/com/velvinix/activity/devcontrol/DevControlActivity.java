/*
 * Base screen for controlling one RF device through a gateway; the curtain, dimmer and switch
 * screens extend it. onCreate picks the gateway and device from intent extras. A non-negative
 * "position" indexes the RF list cached for the current gateway; otherwise "section" and "poi"
 * index the gateway list of DevWiFiListFragment's adapter and that gateway's RF devices. It then
 * calls initViews, which subclasses override to set their layout first. The shared click handler
 * covers back, rename, delete and re-pairing, and sendCmd is the hook subclasses use to send a
 * control code.
 */
package com.velvinix.activity.devcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.activity.DevWiFiListFragment;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

public class DevControlActivity extends Activity implements View.OnClickListener {
    protected FontTextView back;
    protected FontTextView edit;
    protected FontTextView devIconText;
    protected TextView nameText;
    protected LinearLayout delete;
    protected TextView learnRF;
    /**
     * The device shown and the gateway its requests go to, set once in onCreate and read by every
     * request built here and in subclasses.
     */
    protected RFDev dev;
    protected Gateway gateway;

    /**
     * Only when the gateway confirms is the device dropped from the RF list it was picked from and
     * the screen closed. On failure the cache and the screen are left as they were.
     */
    private void deleteDev() {
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;

        short seq = FrameCodec.nextSequence();
        byte[] out = RFDev.delRF(dev.getId(), seq, gateway);
        NetSender.sendToGateway(out, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessage(errorCode));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
                AppUtils.showToast(context, getString(R.string.TS_操作成功));
                // The device leaves the list onCreate took it from.
                if (getIntent().getIntExtra("position", -1) >= 0) {
                    RfDataCache.getInstance().getRfDevs().remove(dev);
                } else {
                    gateway.getRfDevs().remove(dev);
                }
                finish();
            }
        }, 5, gateway);
    }

    /**
     * A negative position is treated as no choice and does nothing; any other position deletes,
     * and the dialog offers only the one confirm entry.
     */
    private void showDeleteDialog() {
        AlertView alertView = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null, new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position < 0) {
                    return;
                }
                deleteDev();
            }
        });
        alertView.show();
    }

    /**
     * The local name and the title change only after the gateway confirms, so a failed rename
     * leaves both as they were.
     */
    private void editDevName(RFDev dev, String name) {
        final short seq = FrameCodec.nextSequence();
        byte[] out = RFDev.editRFName(dev.getId(), name, seq, gateway);
        
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;
        NetSender.sendToGateway(out, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
                AppUtils.showToast(context, getString(R.string.TS_操作成功));
                dev.setName(name);
                nameText.setText(dev.getName());
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 5, gateway);
    }

    /**
     * Puts a text field prefilled with the current name inside a confirm dialog and checks the
     * entry before editDevName is called.
     */
    private void showEditDevAlertWnd() {
        View view = View.inflate(this, R.layout.dev_edit_alert_new, null);
        final EditText devnameEdit = view.findViewById(R.id.devname_edit);
        devnameEdit.setText(dev.getName());
        devnameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the action only when it arrives with an Enter key event; other editor
                // actions, including those with a null event, fall through to default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        final Activity context = this;

        AlertView alertView = new AlertView(getString(R.string.XZRFSB_设备名字), null, getString(R.string.取消), null, new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position < 0) {
                    return;
                }

                String name = devnameEdit.getText().toString();
                // An empty entry is refused before the length check and before any request.
                if (name == null || "".equals(name)) {
                    AppUtils.showToast(context, getString(R.string.XZRFSB_请输入设备名字));
                    return;
                }

                // The limit counts the bytes BitUtil.stringToBytes returns, not characters: 16
                // bytes pass and 17 are refused, and 16 is also passed to the message format.
                byte[] data = BitUtil.stringToBytes(name);
                if (data.length > 16) {
                    AppUtils.showToast(context, getString(R.string.TS_设备名称不能超过n个字符, 16));
                    return;
                }

                editDevName(dev, name);
            }
        });
        alertView.addExtView(view);
        alertView.show();
    }

    /**
     * Sends one control code via NetSender.sendAuto with Transport.AUTO. Success only closes the
     * wait dialog. A failure shows the error text for the code, with TS_设备无应答 as the fallback, and
     * leaves any status a subclass set beforehand unchanged.
     */
    protected void sendCmd(int cmd) {
        short seq = FrameCodec.nextSequence();
        byte[] out = RFDev.getSendDevController(dev.getId(), cmd, seq, gateway);

        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        final Activity context = this;
        NetSender.sendAuto(out, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                dialog.dismiss();
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessageOr(errorCode, getString(R.string.TS_设备无应答)));
            }
        }, 5, gateway, NetSender.Transport.AUTO, false);
    }

    /**
     * Looks up the views shared by every device layout and routes their clicks to onClick. It
     * needs the content view already set, which is why each subclass override calls setContentView
     * before calling this.
     */
    protected void initViews() {
        back = findViewById(R.id.select_item_back);
        edit = findViewById(R.id.edit_font);
        devIconText = findViewById(R.id.dev_type_icon);
        nameText = findViewById(R.id.roomName_textView);
        delete = findViewById(R.id.devaddbottom_panel);
        learnRF = findViewById(R.id.learn_again);

        back.setOnClickListener(this);
        edit.setOnClickListener(this);
        nameText.setOnClickListener(this);
        delete.setOnClickListener(this);
        learnRF.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.select_item_back:
            finish();
            break;
        case R.id.edit_font:
            showEditDevAlertWnd();
            break;
        case R.id.learn_again: {
            // Forwards the section, poi and position extras this screen was opened with,
            // unchanged, plus isRevice = 1, to the pairing activity that RFDevUtil picks for the
            // device's type.
            Intent intent = new Intent(this, RFDevUtil.getPairActivity(dev.getTypeInt()));
            int section = getIntent().getIntExtra("section", -1);
            int poi = getIntent().getIntExtra("poi", -1);
            int position = getIntent().getIntExtra("position", -1);
            intent.putExtra("section", section);
            intent.putExtra("poi", poi);
            intent.putExtra("position", position);
            intent.putExtra("isRevice", 1);
            startActivity(intent);
            break;
        }
        case R.id.devaddbottom_panel:
            showDeleteDialog();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int section = getIntent().getIntExtra("section", -1);
        int poi = getIntent().getIntExtra("poi", -1);
        int position = getIntent().getIntExtra("position", -1);
        // Closes when neither way to find the device was given. For example, section 2, poi -1,
        // position -1 ends here, while position 0 alone passes.
        if (poi == -1 || section == -1) {
            if (position == -1) {
                AppUtils.showToast(this, getString(R.string.TS_未知错误));
                finish();
                return;
            }
        }

        // A non-negative position selects from the cached RF device list of the current gateway
        if (position >= 0) {
            gateway = GatewayCache.getInstance().getCurrentGateway();
            dev = RfDataCache.getInstance().getRfDevs().get(position);
        } else {
            // When position is -1, the check above has ensured that section and poi were both
            // given.
            gateway = DevWiFiListFragment.adapter.getGateways().get(section);
            dev = gateway.getRfDevs().get(poi);
        }

        // initViews runs after dev and gateway are set, so overrides may read them, and before the
        // name and icon are written, because nameText is found there.
        initViews();

        nameText.setText(dev.getName());
        devIconText.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

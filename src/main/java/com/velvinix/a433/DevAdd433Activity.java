/*
 * Creates a new RF device from a typed name and a type that starts as RFDevUtil.Switch and can be
 * changed in a picker. Saving sends an add request through NetSender.sendAuto. On success the
 * returned RFDev is appended to RfDataCache, the pairing screen for the chosen type opens with the
 * new index, and result 1 is set before this screen closes. On failure a message for the error
 * code is shown.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.MessageParser;
import com.core.net.codec.FrameCodec;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.DevTypeSelectDialog;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

public class DevAdd433Activity extends Activity implements View.OnClickListener {

    private FontTextView backButton;
    private FontTextView rfIconFont;
    private FontTextView rfIconFontAlt;

    private EditText devNameEdit;
    private LinearLayout devTypeLayout;
    private TextView devStatusView;
    private LinearLayout bottomLayout;

    /**
     * Only its type is used here; the name is read from the text field at save time.
     */
    private RFDev rfDev;

    private void saveDevice() {
        String devName = devNameEdit.getText().toString();
        // An empty name is rejected before any request is sent.
        if (devName == null || "".equals(devName)) {
            AppUtils.showToast(this, getString(R.string.XZRFSB_请输入设备名字));
            return;
        }
        // The limit counts the bytes from BitUtil.stringToBytes, not characters, so a name shorter
        // than 16 characters can still be refused.
        if (BitUtil.stringToBytes(devName).length > 16) {
            AppUtils.showToast(this, getString(R.string.TS_设备名称不能超过n个字符, 16));
            return;
        }

        // The wait dialog is dismissed in both callbacks, so it closes whether the request
        // succeeds or fails.
        final KProgressHUD hud = AppUtils.createWaitDialog(this);
        final Context context = this;
        short sequence = FrameCodec.nextSequence();
        byte[] packet = RFDev.addRFDev(sequence, GatewayCache.getInstance().getCurrentGateway(), devName, rfDev.getTypeInt());
        NetSender.sendAuto(packet, sequence, new ResultCallback() {
            @Override
            public void onFailure(Integer errCode) {
                hud.dismiss();
                AppUtils.showToast(context, DeviceErrorMessages.getErrorMessage(errCode));
            }

            @Override
            public void onResult(Object obj, MessageParser.Packet packet) {
                hud.dismiss();
                RFDev dev = (RFDev) obj;
                // A reply that carries no RFDev counts as a failure even though onResult was
                // called.
                if (dev == null) {
                    AppUtils.showToast(context, getString(R.string.TS_操作失败));
                    return;
                }
                // The new device is added at the end, so size() - 1 is its index. For example,
                // with 3 cached devices it lands at index 3. The pairing screen reads it from
                // getRfDevs, so that list must not be reordered in between.
                RfDataCache.getInstance().getRfDevs().add(dev);
                // The pairing screen class depends on the type chosen here.
                Intent intent = new Intent(DevAdd433Activity.this, RFDevUtil.getPairActivity(rfDev.getTypeInt()));
                intent.putExtra("position", RfDataCache.getInstance().getRfDevs().size() - 1);
                startActivity(intent);
                // Result 1 lets AddDevSelectTypeActivity close as well.
                setResult(1);
                finish();
            }
        }, 5, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO, false);
    }

    private void showDevTypePicker() {
        DevTypeSelectDialog dialog = new DevTypeSelectDialog();
        // The picker starts on the current type; a selection updates the type, the status text and
        // both icons together.
        dialog.showDialog(this, RFDevUtil.getDevTypes(), rfDev.getTypeInt(), new DevTypeSelectDialog.TypeSelectListener() {
            @Override
            public void onTypeSelected(int type) {
                rfDev.setTypeInt(type);
                devStatusView.setText(RFDevUtil.devTypeToString(rfDev.getTypeInt()));
                rfIconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
                rfIconFontAlt.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
            }
        });
    }

    private void findViews() {
        rfIconFont = findViewById(R.id.rf_icon_font);
        rfIconFontAlt = findViewById(R.id.rf_icon_font1);
        backButton = findViewById(R.id.back);
        devNameEdit = findViewById(R.id.devaddmod_devname_edit);
        devTypeLayout = findViewById(R.id.dev_type_linear);
        devStatusView = findViewById(R.id.devaddmod_devstats_show);
        bottomLayout = findViewById(R.id.bottom_layout);

        devTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevTypePicker();
            }
        });

        backButton.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bottom_layout:
                saveDevice();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_add_new);
        findViews();

        // The default type lets the user save without ever opening the picker.
        rfDev = new RFDev();
        rfDev.setTypeInt(RFDevUtil.Switch);
        devStatusView.setText(RFDevUtil.devTypeToString(rfDev.getTypeInt()));
        rfIconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
        rfIconFontAlt.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Names and saves a device whose type came from pairing. The "transType" extra sets the type: when
 * it is non-zero, the type is fixed and the arrow is hidden so the picker cannot open. When it is
 * 0, the user must pick a type from RFDevUtil.getDevTransTypes for the current gateway's type.
 * Saving checks the type, the name and the name's byte length, then sends an add request. On
 * success the new RFDev is appended to RfDataCache and result 1 is returned, which closes
 * AddDev433TransActivity as well.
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
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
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

public class DevAddTrans433Activity extends Activity implements View.OnClickListener {
    private FontTextView backButton;
    private FontTextView rfIconFont;
    private FontTextView rfIconFontAlt;
    private FontTextView rightArrow;

    private EditText devNameEdit;
    private LinearLayout devTypeLayout;
    private TextView devStatusView;
    private TextView devTypeTextView;
    private LinearLayout bottomLayout;

    private RFDev rfDev;
    /**
     * Copy of the "transType" extra; 0 means pairing reported no usable type.
     */
    private int transType = 0;

    private void saveDevice() {
        // Type 0 is only possible when the extra was 0 and nothing was picked, so saving is
        // blocked until a type is chosen.
        if (rfDev.getTypeInt() == 0) {
            AppUtils.showToast(this, getString(R.string.TS_请选择设备类型));
            return;
        }
        String devName = devNameEdit.getText().toString();
        if (devName == null || "".equals(devName)) {
            AppUtils.showToast(this, getString(R.string.XZRFSB_请输入设备名字));
            return;
        }
        // Counts the bytes from BitUtil.stringToBytes, not characters; more than 16 bytes is
        // refused.
        if (BitUtil.stringToBytes(devName).length > 16) {
            AppUtils.showToast(this, getString(R.string.TS_设备名称不能超过n个字符, 16));
            return;
        }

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
                if (dev == null) {
                    AppUtils.showToast(context, getString(R.string.TS_操作失败));
                    return;
                }
                // Unlike DevAdd433Activity, no pairing screen opens here, because this device has
                // already been learned.
                RfDataCache.getInstance().getRfDevs().add(dev);
                // AddDev433TransActivity reads this 1 and finishes as well, passing 1 further up.
                setResult(1);
                finish();
            }
        }, 5, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO, false);
    }

    private void showDevTypePicker() {
        DevTypeSelectDialog dialog = new DevTypeSelectDialog();
        // The offered types depend on the current gateway's type.
        dialog.showDialog(this, RFDevUtil.getDevTransTypes(GatewayCache.getInstance().getCurrentGateway().getType()),
                rfDev.getTypeInt(), new DevTypeSelectDialog.TypeSelectListener() {
            @Override
            public void onTypeSelected(int type) {
                // Type 0 is refused, so once a type is picked the device can never return to the
                // unknown state.
                if (type == 0) {
                    AppUtils.showToast(DevAddTrans433Activity.this, getString(R.string.TS_请选择设备类型));
                    return;
                }
                rfDev.setTypeInt(type);
                devStatusView.setText(RFDevUtil.devTypeToString(rfDev.getTypeInt()));
                // Replaces the unknown-type label that onCreate set when transType was 0.
                devTypeTextView.setText(getString(R.string.WGXQ_RF设备));
                rfIconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
                rfIconFontAlt.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
            }
        });
    }

    private void findViews() {
        rfIconFont = findViewById(R.id.rf_icon_font);
        rfIconFontAlt = findViewById(R.id.rf_icon_font1);
        rightArrow = findViewById(R.id.right_arrow);
        backButton = findViewById(R.id.back);
        devNameEdit = findViewById(R.id.devaddmod_devname_edit);
        devTypeLayout = findViewById(R.id.dev_type_linear);
        devStatusView = findViewById(R.id.devaddmod_devstats_show);
        bottomLayout = findViewById(R.id.bottom_layout);
        devTypeTextView = findViewById(R.id.dev_type_text);

        devTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow's visibility acts as the switch: it is visible only when transType is
                // 0, so a learned type cannot be changed.
                if (rightArrow.getVisibility() == View.VISIBLE) {
                    showDevTypePicker();
                }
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
        setContentView(R.layout.dev_trans_add_new);
        findViews();
        Intent intent = getIntent();
        // A missing extra gives 0, which is treated the same as an unknown type.
        transType = intent.getIntExtra("transType", 0);
        rfDev = new RFDev();
        rfDev.setTypeInt(transType);
        if (transType == 0) {
            devStatusView.setText(getString(R.string.TS_请选择设备类型));
            devTypeTextView.setText(getString(R.string.XZRFSB_未知设备类型));
        } else {
            devStatusView.setText(RFDevUtil.devTypeToString(rfDev.getTypeInt()));
        }
        rfIconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
        rfIconFontAlt.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));
        // The arrow, and with it the picker, is offered only when no type was learned.
        if (transType == 0) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Curtain pairing screen built on the base 433 flow. initViews sets the curtain layout before the
 * shared view lookup. onClick handles leaving, the help page, the on/off test buttons and the pair
 * button.
 */
package com.velvinix.a433;

import android.content.Intent;
import android.view.View;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.model.RFDevUtil;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

/**
 * 窗帘控制界面
 */

public class AddDev433CurtainActivity extends AddDev433Activity {

    @Override
    protected void initViews() {
        setContentView(R.layout.add_dev_433_curtain_activity);
        super.initViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back:
            case R.id.bottom_layout:
                // A device that is unpaired while mode is 0 needs confirmation, since abandoning
                // learning leaves it uncontrollable. A paired device or a nonzero mode exits at
                // once.
                if (paired||mode!=0){
                    finish();
                }else{
                    new AlertView(getString(R.string.提示), getString(R.string.RFXX_如果放弃学习你将不能控制设备),getString(R.string.取消), null, new String[]{
                            getString(R.string.确定)},
                            this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            // The dialog lists one confirm entry at position 0, so position>=0
                            // means the user confirmed.
                            if(position>=0) {
                                finish();
                            }
                        }
                    }).show();
                }
                break;
            case R.id.help:
            case R.id.help_text:
                // The rfcurtain key picks the curtain help page, which opens in WebViewActivity
                // under the help title.
                String url = AppUtils.buildHelpUrl(this, "rfcurtain");
                Intent intent = new Intent(AddDev433CurtainActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", getString(R.string.查看帮助));
                startActivity(intent);
                break;
            case R.id.on:
                sendRfCommand(RFDevUtil.MD_ON, false);
                break;
            case R.id.off:
                sendRfCommand(RFDevUtil.MD_OFF, false);
                break;
            case R.id.pair_text_view:
                pairTextView.setText(getString(R.string.RFXX_重新学习));
                // Sending on with isTest true pairs the device: a reply sets paired and shows the
                // test layout, after which on and off send plain commands.
                sendRfCommand(RFDevUtil.MD_ON, true);
                break;
            default:
                break;
        }
    }
}

/*
 * Gateway home screen built on WIFIDeviceMainSuperAcitivty. It supplies the layout, shows either
 * an offline panel or an on/off switch image from the current gateway's state, and routes taps on
 * task tiles to the timer, absence and countdown screens. GatewayUtil.isRFDevs, applied to the
 * gateway type, decides which of two tile sets (a table or a bottom row) is visible; each tile id
 * pair shares one click case. Tapping the switch flips the cached gateway status, redraws the
 * image and text, then sends the matching command through the base class. While the offline panel
 * is visible, every tap except back and edit is ignored.
 */
package com.velvinix.wifi;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.velvinix.activity.WIFIRFMainActivity;

public class WIFIDeviceNewMainActivity extends WIFIDeviceMainSuperAcitivty {

    private LinearLayout timerTaskBottomLayout;

    private LinearLayout absenceTaskBottomLayout;

    private LinearLayout countdownTaskBottomLayout;

    private TableLayout optsTable;

    private LinearLayout optsBottomLayout;

    private LinearLayout timerTaskLayout;

    private LinearLayout absenceTaskLayout;

    private LinearLayout countdownTaskLayout;

    private LinearLayout rfDevLayout;

    private ImageView controllerImage;

    private TextView statusText;

    @Override
    protected void refreshView() {
        if (!GatewayCache.getInstance().getCurrentGateway().isCheckOnline()) {
            offlineLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.GONE);
            if (GatewayCache.getInstance().getCurrentGateway().getStatus() == 1) {
                controllerImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.new_wifi_control_on));
                statusText.setText(getString(R.string.CMD_打开));
            } else {
                controllerImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.new_wifi_control_off));
                statusText.setText(getString(R.string.CMD_关闭));
            }
        }
    }

    @Override
    protected void initViews() {
        // setContentView must come before super.initViews, because the base class looks up the
        // back, edit, offline, title and share views in this layout, and the base onCreate never
        // sets a layout itself.
        setContentView(R.layout.new_wifi_device_main_activity);
        super.initViews();
        timerTaskLayout = findViewById(R.id.timer_task_layout);
        absenceTaskLayout = findViewById(R.id.absence_task_layout);
        countdownTaskLayout = findViewById(R.id.countdown_task_layout);
        timerTaskBottomLayout = findViewById(R.id.timer_task_layout1);
        absenceTaskBottomLayout = findViewById(R.id.absence_task_layout1);
        countdownTaskBottomLayout = findViewById(R.id.countdown_task_layout1);
        rfDevLayout = findViewById(R.id.rfdev_layout);
        optsTable = findViewById(R.id.opts_layout);
        optsBottomLayout = findViewById(R.id.opts_layout1);
        controllerImage = findViewById(R.id.wifi_controller_img);
        statusText = findViewById(R.id.status_text);
        timerTaskLayout.setOnClickListener(this);
        absenceTaskLayout.setOnClickListener(this);
        countdownTaskLayout.setOnClickListener(this);
        timerTaskBottomLayout.setOnClickListener(this);
        absenceTaskBottomLayout.setOnClickListener(this);
        countdownTaskBottomLayout.setOnClickListener(this);
        rfDevLayout.setOnClickListener(this);
        controllerImage.setOnClickListener(this);
        // Exactly one tile set is shown: the table when isRFDevs accepts the gateway type, the
        // bottom row otherwise. Both sets have click listeners, so either one routes to the same
        // screens.
        if (GatewayUtil.isRFDevs(GatewayCache.getInstance()
                .getCurrentGateway().getType())) {
            optsTable.setVisibility(View.VISIBLE);
            optsBottomLayout.setVisibility(View.GONE);
        } else {
            optsTable.setVisibility(View.GONE);
            optsBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles back and edit first, so those still work offline; the return
        // below then stops every other id while the offline panel is visible.
        super.onClick(v);
        if (offlineLayout.getVisibility() == View.VISIBLE)
            return;
        switch (v.getId()) {
            case R.id.timer_task_layout:
            case R.id.timer_task_layout1: {
                if (offlineLayout.getVisibility() == View.VISIBLE)
                    return;
                openTimerList();
                break;
            }
            case R.id.absence_task_layout:
            case R.id.absence_task_layout1: {
                if (offlineLayout.getVisibility() == View.VISIBLE)
                    return;
                openAbsenceAdd();
                break;
            }
            case R.id.countdown_task_layout:
            case R.id.countdown_task_layout1: {
                if (offlineLayout.getVisibility() == View.VISIBLE)
                    return;
                openCountdownAdd();
                break;
            }
            // This case has no offline check of its own, but the early return above already blocks
            // it while offline.
            case R.id.rfdev_layout: {
                openRfMain();
                break;
            }
            case R.id.wifi_controller_img: {
                if (offlineLayout.getVisibility() == View.VISIBLE)
                    return;
                Gateway gw = GatewayCache.getInstance().getCurrentGateway();
                // The toggle happens before sending: the cached status and the view change first,
                // and a failed send only shows a toast. For example, status 1 becomes 0, the off
                // drawable and CMD_关闭 appear, and GatewayUtil.GW_OFF is sent. A later refreshView
                // redraws from the cached status.
                if (gw.getStatus() == 1) {
                    gw.setStatus(0);
                    controllerImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.new_wifi_control_off));
                    statusText.setText(getString(R.string.CMD_关闭));
                    sendSwitchCommand(GatewayUtil.GW_OFF, gw);
                } else {
                    gw.setStatus(1);
                    controllerImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.new_wifi_control_on));
                    statusText.setText(getString(R.string.CMD_打开));
                    sendSwitchCommand(GatewayUtil.GW_ON, gw);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each of these helpers starts its screen with a plain intent that carries no extras, so the
     * opened screen gets nothing about the gateway from this intent.
     */
    private void openRfMain() {
        Intent intent = new Intent(WIFIDeviceNewMainActivity.this,
                WIFIRFMainActivity.class);
        startActivity(intent);
    }

    private void openAbsenceAdd() {
        Intent intent = new Intent(this, AntiThiefAddActivity.class);
        startActivity(intent);
    }

    private void openCountdownAdd() {
        Intent intent = new Intent(this, CountdownTimeTaskAddActivity.class);
        startActivity(intent);
    }

    private void openTimerList() {
        Intent intent = new Intent(this, TimerTaskListActivity.class);
        startActivity(intent);
    }

}

/*
 * Main screen for one gateway, built on WIFIDeviceMainSuperAcitivty. initViews sets this screen's
 * layout, lets the superclass bind its views and then wires the task entries, the RF device entry
 * and the power image. refreshView shows the offline layout when the current gateway is not
 * online, and otherwise draws the on/off image and text from the cached status. Every click goes
 * to the superclass first. While the offline layout is visible, this class handles no click.
 * Otherwise a click opens the timer list, absence, countdown or RF device screens, or toggles
 * power.
 */
package com.velvinix.wifi;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.velvinix.a433.WIFIRFListActivity;

public class WIFI14DeviceNewMainActivity extends WIFIDeviceMainSuperAcitivty
{
    private LinearLayout timerTaskLayout;
    private LinearLayout absenceTaskLayout;
    private LinearLayout countdownTaskLayout;
    private LinearLayout rfDeviceLayout;
    private ImageView controllerImage;
    private TextView statusText;

    @Override
    public void onClick(View v)
    {
        // The superclass sees every click, before the offline check below.
        super.onClick(v);
        // While the offline layout is visible, all cases below are skipped, the RF device entry
        // included.
        if (offlineLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }
        switch (v.getId())
        {
            case R.id.timer_task_layout1:
            case R.id.timer_task_layout:
                if (offlineLayout.getVisibility() == View.VISIBLE)
                {
                    return;
                }
                openTimerTasks();
                return;
            case R.id.absence_task_layout1:
            case R.id.absence_task_layout:
                if (offlineLayout.getVisibility() == View.VISIBLE)
                {
                    return;
                }
                openAbsenceTask();
                return;
            case R.id.countdown_task_layout1:
            case R.id.countdown_task_layout:
                if (offlineLayout.getVisibility() == View.VISIBLE)
                {
                    return;
                }
                openCountdownTask();
                return;
            case R.id.rfdev_layout:
                openRfDevices();
                return;
            case R.id.wifi_controller_img:
                if (offlineLayout.getVisibility() == View.VISIBLE)
                {
                    return;
                }
                Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
                // Status 1 means on. The cached status, image and text flip before the command is
                // sent, so the screen shows the new state at once. For example, status 1 becomes
                // 0, the off image is drawn and GW_OFF is sent.
                if (gateway.getStatus() == 1)
                {
                    gateway.setStatus(0);
                    controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_off));
                    statusText.setText(getString(R.string.CMD_关闭));
                    sendSwitchCommand(GatewayUtil.GW_OFF, gateway);
                }
                else
                {
                    gateway.setStatus(1);
                    controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_on));
                    statusText.setText(getString(R.string.CMD_打开));
                    sendSwitchCommand(GatewayUtil.GW_ON, gateway);
                }
                return;
            default:
        }
    }

    @Override
    protected void initViews()
    {
        // The content view is set before super.initViews, so every findViewById call after it
        // looks in this layout.
        setContentView(R.layout.new_wifi_device_14_main_activity);
        super.initViews();
        timerTaskLayout = findViewById(R.id.timer_task_layout);
        absenceTaskLayout = findViewById(R.id.absence_task_layout);
        countdownTaskLayout = findViewById(R.id.countdown_task_layout);
        rfDeviceLayout = findViewById(R.id.rfdev_layout);
        controllerImage = findViewById(R.id.wifi_controller_img);
        statusText = findViewById(R.id.status_text);
        timerTaskLayout.setOnClickListener(this);
        absenceTaskLayout.setOnClickListener(this);
        countdownTaskLayout.setOnClickListener(this);
        rfDeviceLayout.setOnClickListener(this);
        controllerImage.setOnClickListener(this);
    }

    @Override
    protected void refreshView()
    {
        // An offline gateway only shows the offline layout. The power image and text keep their
        // last state until the gateway is online again.
        if (!GatewayCache.getInstance().getCurrentGateway().isCheckOnline())
        {
            offlineLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            offlineLayout.setVisibility(View.GONE);
            if (GatewayCache.getInstance().getCurrentGateway().getStatus() == 1)
            {
                // Status 1 draws the on image and text, and any other status draws the off pair.
                // The toggle in onClick uses the same rule.
                controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_on));
                statusText.setText(getString(R.string.CMD_打开));
            }
            else
            {
                controllerImage.setImageDrawable(getResources().getDrawable(R.drawable.new_wifi_control_off));
                statusText.setText(getString(R.string.CMD_关闭));
            }
        }
    }

    private void openTimerTasks()
    {
        // Opens the timer task list, which loads its tasks from the current gateway.
        Intent intent = new Intent(this, com.velvinix.wifi.TimerTaskListActivity.class);
        startActivity(intent);
    }

    private void openAbsenceTask()
    {
        Intent intent = new Intent(this, AntiThiefAddActivity.class);
        startActivity(intent);
    }

    private void openCountdownTask()
    {
        Intent intent = new Intent(this, CountdownTimeTaskAddActivity.class);
        startActivity(intent);
    }

    private void openRfDevices()
    {
        Intent intent = new Intent(this, WIFIRFListActivity.class);
        startActivity(intent);
    }
}

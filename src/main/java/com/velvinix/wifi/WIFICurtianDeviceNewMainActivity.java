/*
 * Controller screen for a curtain gateway. The up, down and stop images each send a switch command
 * for the current gateway through the inherited sendSwitchCommand, and a row opens the timer-task
 * list. refreshView only shows or hides the offline banner from the gateway's online flag.
 */
package com.velvinix.wifi;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;

import pl.droidsonroids.gif.GifImageView;

public class WIFICurtianDeviceNewMainActivity extends WIFIDeviceMainSuperAcitivty  {
    private LinearLayout timerTaskLayout;

    private GifImageView controllerImage;

    private ImageView upImage;
    private ImageView downImage;
    private ImageView stopImage;

    private void openTimerTaskList(){
        Intent i = new Intent(this, TimerTaskListActivity.class);
        startActivity(i);
    }

    @Override
    protected void refreshView(){
        if(!GatewayCache.getInstance().getCurrentGateway().isCheckOnline()){
            offlineLayout.setVisibility(View.VISIBLE);
        }else{
            offlineLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.new_wifi_curtain_device_main_activity);

        super.initViews();

        timerTaskLayout=findViewById(R.id.timer_task_layout1);

        controllerImage=findViewById(R.id.wifi_controller_img);
        upImage=findViewById(R.id.up_img);
        downImage=findViewById(R.id.down_img);
        stopImage=findViewById(R.id.stop_img);

        timerTaskLayout.setOnClickListener(this);
        upImage.setOnClickListener(this);
        downImage.setOnClickListener(this);
        stopImage.setOnClickListener(this);

    }
    /**
     * Taps are ignored while the offline banner is visible or when there is no current gateway.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(offlineLayout.getVisibility()==View.VISIBLE){
            return;
        }
        Gateway currentGateway = GatewayCache.getInstance().getCurrentGateway();
        if(currentGateway==null){
            return;
        }
        switch (v.getId()){
            case R.id.timer_task_layout1:
                openTimerTaskList();
                break;
            // The centre image changes to the tapped direction before the command goes out, so it
            // shows the button pressed, not a state reported by the device.
            case R.id.down_img:
                controllerImage.setImageResource(R.drawable.new_wifi_control_down_gif);
                sendSwitchCommand(GatewayUtil.GW_DOWN,currentGateway);
                break;
            case R.id.up_img:
                controllerImage.setImageResource(R.drawable.new_wifi_control_up_gif);
                sendSwitchCommand(GatewayUtil.GW_UP,currentGateway);
                break;
            case R.id.stop_img:
                controllerImage.setImageResource(R.drawable.new_wifi_control_stop);
                sendSwitchCommand(GatewayUtil.GW_STOP,currentGateway);
                break;
        }
    }
}

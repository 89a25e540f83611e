/*
 * Runs the four on-screen steps of adding a gateway in AP mode and shows each step's progress as
 * icons. First, a TCP frame carrying the SSID and password goes to the AP host, and the reply
 * gives the device's MAC. Next, the phone's WiFi is polled until it is on that SSID. Then UDP
 * broadcasts look for the gateway, and a new gateway is stored in the local WiFiDev table. The
 * Handler's message codes 0 to 3 do the timing: repeat the broadcast, time out the search, poll
 * WiFi, time out the network wait. The shared progress field records the current step and its
 * status, and onPacket and the bottom button both read it. The screen returns result 1 on success
 * and 2 on cancel.
 */
package com.velvinix.wifi.apmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetConfig;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.udp.UdpBroadcaster;
import com.core.net.udp.UdpService;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.velvinix.MyApplication;
import com.velvinix.activity.DevWiFiListFragment;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class AddWiFiApModeLANStep4Activity extends Activity implements View.OnClickListener, SmartLinkManipulator.ConnectCallBack, UdpService.PacketListener {

    public enum StepStatus {
        DOING, OK, ERROR
    }

    /**
     * index is -1 before any step starts, and 0 to 3 for the four steps. Only the updateStepN
     * methods change it, and each writes its own index.
     */
    public class StepProgress {
        public int index;
        public StepStatus status;

        public StepProgress(int index, StepStatus status) {
            this.index = index;
            this.status = status;
        }

        public void update(int index, StepStatus status) {
            this.index = index;
            this.status = status;
        }
    }

    private FontTextView backButton;

    private LinearLayout bottomLayout;

    private GifImageView connectingGif;
    private GifImageView status0Gif;
    private GifImageView status1Gif;
    private GifImageView status2Gif;
    private GifImageView status3Gif;

    private TextView locationText;

    /**
     * A new sequence number is made for each broadcast round. It is written on the main thread
     * before the broadcast thread starts, and that thread reads it.
     */
    private short sessionId;
    private String ssid, password;
    /**
     * Taken from the destMac of the TCP reply and passed into every UDP search frame.
     */
    private String gatewayMac;

    private List<Gateway> gateways = new ArrayList<>();

    /**
     * Starting at -1 with OK means the first bottom click goes to startApSearch.
     */
    private StepProgress progress = new StepProgress(-1, StepStatus.OK);

    @Override
    public void onConnect(ModuleInfo moduleInfo) {
        System.out.print(moduleInfo);
    }

    @Override
    public void onConnectOk() {
        System.out.println("ok");
    }

    @Override
    public void onConnectTimeOut() {
        System.out.println("超时");
    }

    /**
     * The handler is created along with the activity on the main thread, so handleMessage runs
     * there. That holds even when the broadcast thread posts message 0.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 注册UDP监听并继续广播搜索
                    // Message 0 comes back after every broadcast, so this check keeps the listener
                    // from being added more than once.
                    if (!UdpService.getInstance().getListeners().contains(AddWiFiApModeLANStep4Activity.this)) {
                        UdpService.getInstance().getListeners().add(AddWiFiApModeLANStep4Activity.this);
                    }
                    startUdpSearch();
                    break;
                case 1: // AP搜索网关的状态，超时就报错
                    updateStep3(StepStatus.ERROR);
                    stopSearch();
                    break;
                case 2: // 将步骤1设为OK，并进行状态检测轮询
                    // Only the first poll after step 1 moves the steps on. Trace: startApSearch
                    // sets index 0, so the first message 2 marks step 1 OK and sets step 2 to
                    // DOING, which makes the index 1. Later polls skip this and only reschedule.
                    if (progress.index == 0) {
                        updateStep1(StepStatus.OK);
                        updateStep2(StepStatus.DOING);
                    }
                    scheduleStatusCheck();
                    break;
                case 3: // AP探测手机网络状态超时
                    // Both codes are removed, which stops the WiFi polling and keeps the timeout
                    // from firing again.
                    handler.removeMessages(2);
                    handler.removeMessages(3);
                    updateStep2(StepStatus.ERROR);
                    showNotSameNetworkDialog();
                    break;
            }
        }
    };

    private void finishSuccess() {
        // Code 1 means success and 2 means cancel. AddWiFiApModeStep1Activity passes both codes
        // back up to its own caller.
        setResult(1);
        this.finish();
    }

    private void finishWithCancel() {
        setResult(2);
        this.finish();
    }

    private void saveDevices() {
        if (gateways.size() <= 0) {
            updateStep3(StepStatus.ERROR);
            return;
        }

        // Gateways that are already in GatewayCache are dropped. If every gateway found is already
        // known, the list is empty and step 3 fails.
        List<WiFiDev> devs = buildWiFiDevs(gateways);
        if (devs == null || devs.size() <= 0) {
            updateStep3(StepStatus.ERROR);
            return;
        }
        updateStep3(StepStatus.OK);
        // If isLearned is false, the flow stops here with step 3 marked OK. Nothing is written to
        // the database and the screen stays open.
        if (!MyApplication.instance.userInfo.isLearned()) {
            return;
        }
        updateStep4(StepStatus.DOING);
        // The MAC address is the key used to load a record. A device that is already stored keeps
        // its current record and is not overwritten.
        for (WiFiDev dev : devs) {
            // 只插入本地尚未保存的设备
            if (DBHelper.daoSession.getWiFiDevDao().load(dev.getMacAddress()) == null) {
                DBHelper.daoSession.getWiFiDevDao().insert(dev);
            }
        }
        updateStep4(StepStatus.OK);
        DevWiFiListFragment.autoRefresh = true;
        finishSuccess();
    }

    private void openWifiSettings() {
        Intent intent = new Intent();
        // This standard Android action opens the system WiFi picker, so the user can join the
        // network again.
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(intent);
    }

    private void startApSearch() {
        // 开始探测网关
        updateStep1(StepStatus.DOING);
        // onClick compares locationText with this retry string. Trace: if step 1 then fails at
        // index 0, the text still matches, so the next bottom click cancels the screen instead of
        // resending.
        locationText.setText(getString(R.string.XZWIFI_在试一次));
        // Clears any gateways found by an earlier attempt.
        gateways.clear();
        short id = FrameCodec.nextSequence();
        // The frame carries the SSID and password. It goes over TCP to the configured AP host on
        // LAN_TCP_PORT, with 15 passed as the final argument.
        byte[] data = Gateway.searchGWAPModalUDP(id, 1, ssid, password);
        SocketRequester.getInstance().send(NetConfig.getConfig().apHost, Gateway.LAN_TCP_PORT, data, new SocketRequester.ResultCallback<MessageParser.Packet>() {
            @Override
            public void onError(Integer errCode) {
                updateStep1(StepStatus.ERROR);
            }

            @Override
            public void onSuccess(MessageParser.Packet packet) {
                // 开始轮询网络状态
                gatewayMac = BitUtil.bytesToMac(packet.destMac);
                // WiFi polling starts 3 seconds after the reply, and message 3 sets an overall
                // deadline of 30 seconds.
                handler.sendEmptyMessageDelayed(2, 3000);
                handler.sendEmptyMessageDelayed(3, 30000);
            }
        }, 15);
    }

    /**
     * If the phone's WiFi is connected and its SSID equals the target, this stops polling, moves
     * on to step 3 and starts the UDP search with a 15 second limit. If not, it checks again in 1
     * second. The loop ends on a match, or when message 3 removes the pending polls.
     */
    private void scheduleStatusCheck() {
        // 判断手机是否已连上目标WiFi
        if (AppUtils.isWifiConnected(this)) {
            String currentSsid = AppUtils.getWifiSsid(this);
            if (currentSsid != null && currentSsid.equals(ssid)) {
                // 停止超时
                handler.removeMessages(3);
                handler.removeMessages(2);

                // 步骤2已完成
                updateStep2(StepStatus.OK);

                // 开始搜索网关
                updateStep3(StepStatus.DOING);
                startUdpSearch();

                // 15秒超时
                handler.sendEmptyMessageDelayed(1, 15000);
                return;
            }
        }
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Builds one WiFiDev for each gateway that is not yet in GatewayCache. The username and
     * encrypted token are filled in only when isLearned is false. The image name, order number,
     * auth code and type are set the same way for every device.
     */
    private List<WiFiDev> buildWiFiDevs(List<Gateway> gateways) {
        List<WiFiDev> devs = new ArrayList<>();
        UserInfo userInfo = MyApplication.instance.userInfo;
        for (int i = 0; i < gateways.size(); i++) {
            Gateway gw = gateways.get(i);
            if (GatewayCache.getInstance().getGatewayForMac(gw.getMac()) != null) {
                continue;
            }
            WiFiDev dev = new WiFiDev();
            if (!MyApplication.instance.userInfo.isLearned()) {
                dev.setUsername(userInfo.getGatewayId());
                dev.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
            }
            dev.setDeviceName(gw.getName());
            dev.setMacAddress(gw.getMac());
            dev.setImageName("2.png");
            dev.setOrderNumber(1);
            dev.setAuthCode(("" + NetConfig.getConfig().authCode));
            dev.setDeviceType(gw.getType() + "");
            // The value is seconds since the epoch, because the milliseconds are divided by 1000.
            dev.setLastOperation(System.currentTimeMillis() / 1000);
            devs.add(dev);
        }
        return devs;
    }

    private void showLedConfirmDialog() {
        // This dialog appears from the bottom button once step 2 or a later step has failed.
        // Trace: answering yes sets progress back to index 0 with OK, so the message 2 sent right
        // away moves the flow into step 2 polling again. This time the network timeout is 15
        // seconds, not 30.
        new AlertView(getString(R.string.提示), getString(R.string.XZWIFI_设备link灯是否常亮), getString(R.string.否), null, new String[]{getString(R.string.是)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // position非负时为点击了“是”
                if (position >= 0) {
                    updateStep1(StepStatus.OK);
                    handler.sendEmptyMessage(2);
                    handler.sendEmptyMessageDelayed(3, 15000);
                } else {
                    finishWithCancel();
                }
            }
        }).show();
    }

    private void showNotSameNetworkDialog() {
        // Confirming opens the WiFi picker, and cancelling only closes the dialog. Either way step
        // 2 stays in ERROR, so the next bottom click opens the LED dialog.
        new AlertView(getString(R.string.提示), getString(R.string.XZWIFI_你的手机和设备不在同一个网络请设切换至同一网络然后点击tryagain继续), getString(R.string.取消), null, new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // position非负时为点击了“确定”
                if (position >= 0) {
                    openWifiSettings();
                }
            }
        }).show();
    }

    private void startUdpSearch() {
        // The sequence number is set on the main thread before the thread starts. The broadcast
        // itself runs on a worker thread, because Android does not allow network I/O on the main
        // thread.
        sessionId = FrameCodec.nextSequence();
        new Thread(new Runnable() {
            @Override
            public void run() {
                UdpBroadcaster broadcaster = new UdpBroadcaster();
                byte[] data = Gateway.searchGWUDP(sessionId, 1, gatewayMac);
                broadcaster.broadcast(data, NetConfig.getConfig().port);
                // Message 0 three seconds after each broadcast re-registers the listener and
                // broadcasts again. The loop keeps going until stopSearch removes the pending
                // message 0.
                AddWiFiApModeLANStep4Activity.this.handler.sendEmptyMessageDelayed(0, 3000);
            }
        }).start();
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        connectingGif = findViewById(R.id.connecting_gif);

        status0Gif = findViewById(R.id.status0_img);
        status1Gif = findViewById(R.id.status1_img);
        status2Gif = findViewById(R.id.status2_img);
        status3Gif = findViewById(R.id.status3_img);

        bottomLayout = findViewById(R.id.bottom_layout);

        locationText = findViewById(R.id.login_loca_textView);

        backButton.setOnClickListener(this);

        bottomLayout.setOnClickListener(this);
    }

    /**
     * Stops the broadcast loop and the search timeout, and unregisters from UdpService. Messages 2
     * and 3 are not touched.
     */
    private void stopSearch() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        UdpService.getInstance().getListeners().remove(this);
    }

    /**
     * Each updateStepN records its step index and status in progress. DOING resets the icons of
     * later steps to normal, and ERROR switches the text colour and the main image to the error
     * look.
     */
    private void updateStep1(StepStatus status) {
        switch (status) {
            case DOING:
                progress.update(0, StepStatus.DOING);
                locationText.setTextColor(getResources().getColor(R.color.new灰色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connecting);
                status0Gif.setImageResource(R.drawable.new_check_doing);
                status1Gif.setImageResource(R.drawable.new_check_normal);
                status2Gif.setImageResource(R.drawable.new_check_normal);
                status3Gif.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                progress.update(0, StepStatus.OK);
                status0Gif.setImageResource(R.drawable.new_check_right);
                status1Gif.setImageResource(R.drawable.new_check_normal);
                status2Gif.setImageResource(R.drawable.new_check_normal);
                status3Gif.setImageResource(R.drawable.new_check_normal);
                break;
            case ERROR:
                progress.update(0, StepStatus.ERROR);
                locationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status0Gif.setImageResource(R.drawable.new_check_error);
                break;
        }
    }

    private void updateStep2(StepStatus status) {
        switch (status) {
            case DOING:
                progress.update(1, StepStatus.DOING);
                status1Gif.setImageResource(R.drawable.new_check_doing);
                status2Gif.setImageResource(R.drawable.new_check_normal);
                status3Gif.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                progress.update(1, StepStatus.OK);
                status1Gif.setImageResource(R.drawable.new_check_right);
                break;
            case ERROR:
                progress.update(1, StepStatus.ERROR);
                locationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status1Gif.setImageResource(R.drawable.new_check_error);
                break;
        }
    }

    private void updateStep3(StepStatus status) {
        switch (status) {
            case DOING:
                progress.update(2, StepStatus.DOING);
                status2Gif.setImageResource(R.drawable.new_check_doing);
                status3Gif.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                progress.update(2, StepStatus.OK);
                status2Gif.setImageResource(R.drawable.new_check_right);
                break;
            case ERROR:
                progress.update(2, StepStatus.ERROR);
                locationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status2Gif.setImageResource(R.drawable.new_check_error);
                break;
        }
    }

    private void updateStep4(StepStatus status) {
        switch (status) {
            case DOING:
                progress.update(3, StepStatus.DOING);
                // Step 4's DOING state keeps the normal icon. Only OK changes it.
                status3Gif.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                progress.update(3, StepStatus.OK);
                status3Gif.setImageResource(R.drawable.new_check_right);
                break;
            case ERROR:
                progress.update(3, StepStatus.ERROR);
                locationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status3Gif.setImageResource(R.drawable.new_check_error);
                break;
        }
    }

    @Override
    public void onPacket(MessageParser.Packet packet) {
        // While step 3 is DOING, packets are processed. Once step 3 has ended in OK or ERROR, they
        // are ignored. At any other step the check lets packets through to the filters below.
        if (progress.index == 2 && progress.status != StepStatus.DOING) {
            return;
        }
        // Only command 1035 is handled here. After that, a packet must also parse into a Gateway
        // and pass the type check.
        if (BitUtil.bytesToShort(packet.command) != 1035) {
            return;
        }
        Gateway gw = Gateway.getGateway(packet);
        if (gw == null) {
            return;
        }
        if (GatewayUtil.isNotGWType(gw.getType())) {
            return;
        }
        // A gateway that is already in GatewayCache counts as success. The screen finishes without
        // writing anything.
        if (GatewayCache.getInstance().getGatewayForMac(gw.getMac()) != null) {
            stopSearch();
            finishSuccess();
            return;
        }
        gateways.add(gw);
        updateStep3(StepStatus.OK);
        // The search is stopped before saving so that later broadcast replies do not start a
        // second save.
        stopSearch();
        saveDevices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bottom_layout:
                // The bottom button does something only before any step has started, or after the
                // current step has failed. While a step is DOING or OK, it does nothing. A failure
                // at step 2 or later opens the LED dialog and does not resend over TCP.
                if (progress.index <= -1 || progress.status == StepStatus.ERROR) {
                    if (progress.index >= 1) {
                        showLedConfirmDialog();
                    } else {
                        if (locationText.getText().toString().equals(getString(R.string.XZWIFI_在试一次))) {
                            finishWithCancel();
                            break;
                        }
                        startApSearch();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_add_wifi_appmode_step4_activity);
        initViews();
        ssid = getIntent().getStringExtra("ssid");
        password = getIntent().getStringExtra("pwd");
        // The screen closes if either extra is missing or empty.
        if (ssid == null || ssid.isEmpty() || password == null || password.isEmpty()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // UdpService is a singleton that holds its listeners, so this screen must be removed here,
        // and the queued step messages go with it.
        UdpService.getInstance().getListeners().remove(this);
        handler.removeCallbacksAndMessages(null);
    }
}

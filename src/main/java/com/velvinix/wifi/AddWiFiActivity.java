/*
 * Runs the pairing of a Wi-Fi device. A SmartConfigTask sends the network name and password, and a
 * successful result gives a device key and an address. uiHandler drives the later steps by message
 * code: 0 sends a UDP search to that address and repeats it, 1 ends the search and saves, 2 is the
 * overall timeout, and 3 marks a failed pairing. Replies arrive through onPacket, which stops the
 * search on the first new gateway and hands it to saveDevices. The device is then stored in the
 * local database or posted to the server, and the screen finishes with result 1. The stopped,
 * gotResult and connecting flags are shared by all these callbacks and keep late or repeated
 * events from acting twice.
 */
package com.velvinix.wifi;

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
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.udp.UdpBroadcaster;
import com.core.net.udp.UdpService;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.velvinix.MyApplication;
import com.velvinix.activity.DevWiFiListFragment;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.smartconfig.SmartConfigCallback;
import com.velvinix.smartconfig.SmartConfigResult;
import com.velvinix.smartconfig.SmartConfigTask;
import com.velvinix.smartconfig.WifiInfoHelper;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Registers itself with UdpService as a packet listener while searching; the SmartLink callbacks
 * only print.
 */
public class AddWiFiActivity extends Activity implements SmartLinkManipulator.ConnectCallBack, UdpService.PacketListener {

    private FontTextView backButton;
    private FontTextView helpButton;
    private GifImageView connectingGif;
    private GifImageView status1Img;
    private GifImageView status2Img;
    private GifImageView status3Img;
    private LinearLayout bottomLayout;

    private WifiInfoHelper wifiInfoHelper;
    private SmartConfigTask smartConfigTask;

    private String ssid;
    private String pwd;
    private String deviceKey;
    private InetAddress gatewayAddress;
    /**
     * Sequence number of the latest search frame. It is written on the main thread before the
     * sender thread starts, and that thread reads it.
     */
    private short searchSeq;
    private TextView loginLocationText;

    /**
     * Set by stopConnect and onDestroy and reset only by startConnect. searchGateways, onPacket
     * and the pairing callback check it so that nothing acts after the search has ended.
     */
    private boolean stopped = false;
    /**
     * Becomes true on the first successful pairing result, so any further results from the task
     * are ignored.
     */
    private boolean gotResult = false;

    final Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case 0: // searchGateways
                    // Message 0 comes back about every second, so the listener is added only when
                    // absent to keep a single registration.
                    if (!UdpService.getInstance().getListeners().contains(AddWiFiActivity.this)) {
                        UdpService.getInstance().getListeners().add(AddWiFiActivity.this);
                    }
                    updateStep1(ConnectStep.OK);
                    updateStep2(ConnectStep.DOING);
                    searchGateways();
                    break;
                case 1: // saveDevices or error
                    // Fires 15 s after a successful pairing unless onPacket's stopConnect removed
                    // it first; with no gateway collected, saveDevices then marks step 2 as
                    // failed.
                    stopConnect();
                    saveDevices();
                    break;
                case 2: // total timeout
                    // Fires 70 s after startConnect unless a pairing result removed it before
                    // then.
                    stopConnect();
                    smartConfigTask.stop();
                    updateStep1(ConnectStep.ERROR);
                    break;
                case 3: // smartconfig fail
                    // Sent by the pairing callback on a failed or incomplete result, which has
                    // already stopped the task and removed the timeout.
                    updateStep1(ConnectStep.ERROR);
                    break;
                default:
                    break;
            }
        }
    };

    private List<Gateway> gatewayList = new ArrayList<Gateway>();
    /**
     * True from updateStep1(DOING) until any step reports ERROR, and startConnect refuses to start
     * while it is set. A successful run does not clear it because the screen finishes.
     */
    private boolean connecting = false;

    public enum ConnectStep {
        DOING,
        OK,
        ERROR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_dev_add);
        initViews();

        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        // Both extras are required. finish() only schedules the close, so onCreate still returns
        // normally afterwards.
        if (ssid == null || ssid.isEmpty() || pwd == null || pwd.isEmpty()) {
            finish();
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        helpButton = findViewById(R.id.help);
        connectingGif = findViewById(R.id.connecting_gif);
        status1Img = findViewById(R.id.status1_img);
        status2Img = findViewById(R.id.status2_img);
        status3Img = findViewById(R.id.status3_img);
        bottomLayout = findViewById(R.id.bottom_layout);
        loginLocationText = findViewById(R.id.login_loca_textView);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String helpUrl = "https://iot.vendor.example/AppHelp/" + AppUtils.getLanguageCode(AddWiFiActivity.this) + "/Howtoblink.html";
                Intent intent = new Intent(AddWiFiActivity.this, WebViewActivity.class);
                intent.putExtra("url", helpUrl);
                intent.putExtra("title", getString(R.string.查看帮助));
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConnect();
            }
        });
    }

    /**
     * Starts one pairing attempt from the bottom button: checks Wi-Fi, resets the list and flags,
     * replaces any older task and arms the 70 s timeout (message 2).
     */
    private void startConnect() {
        if (!AppUtils.isWifiConnected(this)) {
            AppUtils.showToast(this, getString(R.string.TS_请检查手机网络));
            return;
        }
        if (wifiInfoHelper == null) {
            wifiInfoHelper = new WifiInfoHelper(this);
        }
        // The phone's current network name goes to the task next to the SSID the user typed; if it
        // is empty no network could be read, and the attempt stops here.
        String currentWifiSsid = wifiInfoHelper.getCurrentWifi();
        if (currentWifiSsid == null || currentWifiSsid.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.TS_请检查手机网络));
            return;
        }

        // The Wi-Fi checks run before this guard, so a second tap during a run may still show a
        // toast but never starts a second task.
        if (connecting) {
            return;
        }

        updateStep1(ConnectStep.DOING);
        gatewayList.clear();
        stopped = false;
        gotResult = false;

        // An earlier task is stopped before it is replaced, so only one task delivers results.
        if (smartConfigTask != null) {
            smartConfigTask.stop();
        }

        smartConfigTask = new SmartConfigTask(this, new SmartConfigCallback() {
            @Override
            public void onResult(SmartConfigResult result) {
                if (gotResult || stopped) {
                    return;
                }
                // Any missing piece counts as failure, because the search needs both the device
                // key and the address.
                if (!result.isSuccess() || result.getDeviceKey() == null || result.getDeviceKey().length() == 0 || result.getAddress() == null) {
                    smartConfigTask.stop();
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(3);
                    return;
                }

                gotResult = true;
                deviceKey = result.getDeviceKey();
                gatewayAddress = result.getAddress();
                smartConfigTask.stop();
                // The overall timeout is dropped because the search phase has its own limit: it
                // starts at 5 s and is cut off at 15 s.
                uiHandler.removeMessages(2);
                // search for the device after 5s, give up after 15s
                uiHandler.sendEmptyMessageDelayed(0, 5000L);
                uiHandler.sendEmptyMessageDelayed(1, 15000L);
            }
        });
        // Arguments are positional: typed SSID, current SSID, password, then two fixed values.
        smartConfigTask.execute(new String[]{ssid, currentWifiSsid, pwd, "NO", "2147483647"});
        uiHandler.sendEmptyMessageDelayed(2, 70000L);
    }

    /**
     * DOING on step 1 resets all three icons for a new run. ERROR on any step clears connecting
     * and switches the text colour and gif, so the bottom button can start a new attempt.
     */
    private void updateStep1(ConnectStep step) {
        switch (step) {
            case DOING:
                connecting = true;
                loginLocationText.setTextColor(getResources().getColor(R.color.new灰色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connecting);
                status1Img.setImageResource(R.drawable.new_check_doing);
                status2Img.setImageResource(R.drawable.new_check_normal);
                status3Img.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                status1Img.setImageResource(R.drawable.new_check_right);
                break;
            case ERROR:
                connecting = false;
                loginLocationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status1Img.setImageResource(R.drawable.new_check_error);
                break;
            default:
                break;
        }
    }

    private void updateStep2(ConnectStep step) {
        switch (step) {
            case DOING:
                status2Img.setImageResource(R.drawable.new_check_doing);
                status3Img.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                status2Img.setImageResource(R.drawable.new_check_right);
                break;
            case ERROR:
                connecting = false;
                loginLocationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status2Img.setImageResource(R.drawable.new_check_error);
                break;
            default:
                break;
        }
    }

    private void updateStep3(ConnectStep step) {
        switch (step) {
            case DOING:
                status3Img.setImageResource(R.drawable.new_check_normal);
                break;
            case OK:
                status3Img.setImageResource(R.drawable.new_check_right);
                break;
            case ERROR:
                connecting = false;
                loginLocationText.setTextColor(getResources().getColor(R.color.new蓝色文字));
                connectingGif.setImageResource(R.drawable.new_wifi_add_connect_step3);
                status3Img.setImageResource(R.drawable.new_check_error);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after stopConnect. It fails step 2 when no gateway was collected, or when buildDevices
     * dropped every gateway because it is already in GatewayCache.
     */
    private void saveDevices() {
        if (gatewayList.size() <= 0){
            updateStep2(ConnectStep.ERROR);
            return;
        }

        final List<WiFiDev> devices = buildDevices(gatewayList);
        if (devices == null || devices.size() <= 0) {
            updateStep2(ConnectStep.ERROR);
            return;
        }

        updateStep2(ConnectStep.OK);
        // When isLearned() is true the devices go only into the local database; otherwise each one
        // is posted to the server.
        if (MyApplication.instance.userInfo.isLearned()) {
            updateStep3(ConnectStep.DOING);
            for (WiFiDev device : devices) {
                // Devices are keyed by MAC address. One that is already stored is left as it is
                // rather than inserted again.
                WiFiDev localDevice = DBHelper.daoSession.getWiFiDevDao().load(device.getMacAddress());
                if (localDevice != null) {
                    continue;
                }
                DBHelper.daoSession.getWiFiDevDao().insert(device);
            }
            updateStep3(ConnectStep.OK);
            DevWiFiListFragment.autoRefresh = true;
            finishWithResult();
            return;
        }

        updateStep3(ConnectStep.DOING);
        // Sends one request per device, and only the callbacks for the last index act. With three
        // devices, only the third request's outcome decides between ERROR and finishing.
        for (int i = 0; i < devices.size(); i++) {
            final int index = i;
            HttpRequestHelper.request("/api/device/wifi/edit", devices.get(i), null, new HttpRequestHelper.ResultCallback() {
                @Override
                public void onError(int error) {
                    if (index == devices.size() - 1) {
                        updateStep3(ConnectStep.ERROR);
                    }
                }

                @Override
                public void onSuccess(Object result, HttpModel httpModel) {
                    if (index == devices.size() - 1) {
                        updateStep3(ConnectStep.OK);
                        DevWiFiListFragment.autoRefresh = true;
                        finishWithResult();
                    }
                }
            });
        }
    }

    /**
     * Result code 1 tells AddWiFiConfirmActivity that a device was added; that screen passes the
     * code on up the chain.
     */
    private void finishWithResult() {
        setResult(1);
        finish();
    }

    /**
     * Turns each gateway that is not yet in GatewayCache into a WiFiDev. Username and password
     * from UserInfo are filled in only on the server path, where isLearned() is false.
     */
    private List<WiFiDev> buildDevices(List<Gateway> gateways) {
        List<WiFiDev> deviceList = new ArrayList<WiFiDev>();
        UserInfo userInfo = MyApplication.instance.userInfo;
        for (int i = 0; i < gateways.size(); i++) {
            Gateway gw = gateways.get(i);
            // skip gateways that are already known locally
            if (GatewayCache.getInstance().getGatewayForMac(gw.getMac()) != null) {
                continue;
            }
            WiFiDev wiFiDev = new WiFiDev();
            if (!MyApplication.instance.userInfo.isLearned()) {
                wiFiDev.setUsername(userInfo.getGatewayId());
                wiFiDev.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
            }
            wiFiDev.setDeviceName(gw.getName());
            wiFiDev.setMacAddress(gw.getMac());
            wiFiDev.setImageName("2.png");
            wiFiDev.setOrderNumber(1);
            wiFiDev.setAuthCode(NetConfig.getConfig().authCode + "");
            wiFiDev.setDeviceType(gw.getType() + "");
            // Stored in whole seconds: 5,999 ms becomes 5.
            wiFiDev.setLastOperation(System.currentTimeMillis() / 1000L);
            deviceList.add(wiFiDev);
        }
        return deviceList;
    }

    /**
     * Each call sends one search frame on a new thread, because network I/O cannot run on the main
     * thread, and then re-posts message 0. Between the 5 s start and the 15 s cutoff this gives
     * about ten searches at most.
     */
    private void searchGateways() {
        if (stopped) {
            return;
        }
        searchSeq = FrameCodec.nextSequence();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                UdpBroadcaster udpBroadcaster = new UdpBroadcaster();
                byte[] data = Gateway.searchGWUDP(searchSeq, 1, deviceKey);
                // Sent to the address taken from the pairing result, on the configured port, with
                // the device key inside the frame.
                udpBroadcaster.sendToAddress(data, gatewayAddress, NetConfig.getConfig().port);
                // repeat the search every second until stopped
                uiHandler.sendEmptyMessageDelayed(0, 1000L);
            }
        });
        t.start();
    }

    @Override
    public void onPacket(MessageParser.Packet packet) {
        if (stopped) {
            return;
        }
        // Only replies whose command field is 1035 are handled; any other UDP packet is ignored.
        if (BitUtil.bytesToShort(packet.command) != 1035) {
            return;
        }
        Gateway gateway = Gateway.getGateway(packet);
        // Packets that don't parse, and devices whose type is not a gateway type, are skipped.
        if (gateway == null || GatewayUtil.isNotGWType(gateway.getType())) {
            return;
        }
        // A gateway already in GatewayCache needs no saving, so the search ends and the screen
        // still reports success.
        if (GatewayCache.getInstance().getGatewayForMac(gateway.getMac()) != null) {
            stopConnect();
            finishWithResult();
            return;
        }
        // The first new gateway ends the search, so saveDevices normally sees just this one entry.
        gatewayList.add(gateway);
        stopConnect();
        saveDevices();
    }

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
     * Ends the search phase by dropping pending search and save messages and unregistering from
     * UDP. Message 2 and the pairing task are not touched here; the timeout case stops the task
     * itself.
     */
    private void stopConnect() {
        uiHandler.removeMessages(0);
        uiHandler.removeMessages(1);
        UdpService.getInstance().getListeners().remove(this);
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from UDP when the screen closes during a search, and ends the pairing with its
        // queued messages, so no late result comes back to this screen.
        UdpService.getInstance().getListeners().remove(this);
        stopped = true;
        uiHandler.removeCallbacksAndMessages(null);
        if (smartConfigTask != null) {
            smartConfigTask.stop();
        }
    }
}

/*
 * Application object for the main process. It counts started activities to flag foreground and
 * background, loads server settings and the cached UserInfo from preferences, and, once
 * startServices is called, resolves the server host off the main thread before starting the
 * connection manager and watching TCP state. When the link is up and the user is locked, goOnline
 * sends an online frame; on reply it stores the returned key and broadcasts locally that the
 * gateway is online. Push packets and gateway changes are relayed as local broadcasts.
 * NetConfig.getConfig().onlineState is the shared flag that keeps online requests from
 * overlapping.
 */
package com.velvinix;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.core.net.ConnectionManager;
import com.core.net.NetConfig;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.TcpConnection;
import com.core.net.model.ConnectServer;
import com.core.net.model.PushEvent;
import com.velvinix.activity.LoginActivity;
import com.velvinix.common.AppConfig;
import com.velvinix.common.UserInfo;
import com.velvinix.util.AppUtils;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.wifi.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

public class MyApplication extends Application {

    /**
     * Set only in onCreate of the main process; in any other process both static fields stay null.
     */
    public static MyApplication instance;
    public static Context appContext;

    /**
     * True once the count of started activities drops to zero; cleared again when the next
     * activity starts.
     */
    public static boolean inBackground;
    /**
     * Activities registered through addActivity, so that finishAllActivities can close them
     * together.
     */
    private List<Activity> activities = new ArrayList<Activity>();
    /**
     * Filled by loadSettings from the cached JSON or with a new object, and written back to
     * preferences by saveUserInfo.
     */
    public UserInfo userInfo;

    /**
     * Last state the TCP listener stored. It becomes CONNECT on connect, and becomes DOCONNECT
     * only when DOCONNECT follows CONNECT; a DISCONNECT leaves it unchanged.
     */
    private TcpConnection.ConnectionState connectState = TcpConnection.ConnectionState.DISCONNECT;

    public NetworkChangeReceiver networkChecker;

    /**
     * Started minus stopped activities; its transitions between 0 and 1 drive inBackground.
     */
    private int activityCount = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every process of the app runs onCreate, so the setup below is limited to the process
        // named com.velvinix.wifi; other processes return with nothing set up.
        String currentProcessName = AppUtils.getCurrentProcessName(this);
        if (!currentProcessName.equals("com.velvinix.wifi"))
        {
            return;
        }

        // registerActivityLifecycleCallbacks exists from API level 14, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= 14)
        {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
            {
                @Override
                public void onActivityStopped(Activity activity)
                {
                    activityCount -= 1;
                    if (activityCount == 0) {
                        inBackground = true;
                        Log.v("viclee", ">>>>>>>>>>>>>>>>>>>切到后台  lifecycle");
                    }

                }

                @Override
                public void onActivityStarted(Activity activity)
                {
                    String name = activity.getClass().getSimpleName();
                    // Login, registration and similar entry screens are excluded, so starting them
                    // never sets the lock or tries to go online.
                    if (!(name.equals("FirstPageActivity") ||
                            name.equals("LoginActivity") ||
                            name.equals("ForgetPasswordActivity") ||
                            name.equals("RegisterActivity") ||
                            name.equals("TestIpActivity"))) {
                        UserInfo userInfo = MyApplication.instance.userInfo;
                        if (userInfo == null) {
                            return;
                        }
                        // A user who is not learned is marked locked before goOnline is called,
                        // because goOnline sends nothing unless isLocked is true.
                        if (!userInfo.isLearned()) {
                            MyApplication.this.userInfo.setLocked(true);
                            goOnline();
                        }
                    }

                    // Checked before the increment: a start while the count is 0 means the app is
                    // returning to the foreground.
                    if (activityCount == 0) {
                        inBackground = false;
                        Log.v("viclee", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
                    }
                    activityCount += 1;

                }

                @Override
                public void onActivitySaveInstanceState(Activity arg0, Bundle arg1)
                {

                }

                @Override
                public void onActivityResumed(Activity arg0)
                {

                }

                @Override
                public void onActivityPaused(Activity arg0)
                {

                }

                @Override
                public void onActivityDestroyed(Activity arg0)
                {

                }

                @Override
                public void onActivityCreated(Activity arg0, Bundle arg1)
                {

                }
            });
        }
        DBHelper.getDaoSession(getApplicationContext());
        // instance and appContext are assigned before loadSettings, which reads preferences
        // through appContext.
        instance = this;
        appContext = getApplicationContext();
        loadSettings();

    }

    /**
     * Sends the online request only when nothing blocks it. It returns while LoginActivity is
     * active, while the TCP state is not CONNECT, or while onlineState is already ONLINEING or
     * ONLINE. It also needs a user with a gateway id who is locked.
     */
    private void goOnline() {
        if (LoginActivity.active) {
            return;
        }
        System.out.println("11111111--------------------");
        if (TcpConnection.state != TcpConnection.ConnectionState.CONNECT) {
            return;
        }
        if (NetConfig.getConfig().onlineState != NetConfig.OnlineState.ONLINEING && NetConfig.getConfig().onlineState != NetConfig.OnlineState.ONLINE) {
            UserInfo userInfo = MyApplication.instance.userInfo;
            if (userInfo == null) {
                return;
            }
            if (userInfo.getGatewayId() == null) {
                return;
            }
            if (!userInfo.isLocked()) {
                return;
            }
            final short seq = FrameCodec.nextSequence();
            Log.e("上线11", NetConfig.getConfig().key);

            // Set to ONLINEING before the send, so a second call made before the reply fails the
            // state check and sends nothing.
            NetConfig.getConfig().onlineState = NetConfig.OnlineState.ONLINEING;
            byte[] body = ConnectServer.sendOnline(seq, userInfo.getGatewayId());
            NetSender.sendDefault(body, seq, new ResultCallback() {
                @Override
                public void onFailure(Integer result) {
                    Log.e("上线失败11", "11111111111111111111   ");
                    NetConfig.getConfig().onlineState = NetConfig.OnlineState.NOONLINE;
                    // The state is reset first so that a later call can retry; the toast is shown
                    // only to users who are not learned.
                    if (instance.userInfo.isLearned()) {
                        return;
                    }
                    AppUtils.showToast(appContext, appContext.getString(R.string.TS_与云服务器断开连接));
                }

                @Override
                public void onResult(Object result, MessageParser.Packet packet) {
                    ConnectServer connectServer = (ConnectServer) result;
                    System.out.println("重新上线11 + " + connectServer.getKey());
                    // The key from the reply is stored and the state becomes ONLINE, which blocks
                    // further sends until a failure or a disconnect resets it.
                    NetConfig.getConfig().key = connectServer.getKey();
                    NetConfig.getConfig().onlineState = NetConfig.OnlineState.ONLINE;
                    System.out.println("重新上线11 + " + NetConfig.getConfig().key);

                    // 通知网关已上线
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
                    Intent it = new Intent();
                    it.setAction("com.velvinix.gw.online");
                    lbm.sendBroadcast(it);
                }
            }, 10);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        System.exit(0);
        unregisterReceiver(networkChecker);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    public void addActivity(Activity activity) {

        activities.add(activity);
    }

    public void removeActivity(Activity activity) {

        activities.remove(activity);
    }

    /**
     * Calls finish on each registered activity; entries stay in the list until removeActivity is
     * called for them.
     */
    public void finishAllActivities() {
        System.out.println("1111111111111  + " + activities.size());
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public void startServices() {
        // loadSettings returns at once if userInfo is already set, so settings are read only while
        // it is still null.
        loadSettings();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChecker = new NetworkChangeReceiver();
        registerReceiver(networkChecker, intentFilter);

        TcpConnection.getInstance().addListener(new TcpConnection.StateListener()
        {
            @Override
            public void onStateChanged(TcpConnection.ConnectionState state) {
                System.out.println("连接状态 " + state);
                // A drop from CONNECT to DISCONNECT resets onlineState to NOONLINE, so the next
                // CONNECT can send the online request again.
                if (state == TcpConnection.ConnectionState.DISCONNECT && connectState == TcpConnection.ConnectionState.CONNECT) {
                    NetConfig.getConfig().onlineState = NetConfig.OnlineState.NOONLINE;
                }
                if (state == TcpConnection.ConnectionState.CONNECT) {
                    connectState = TcpConnection.ConnectionState.CONNECT;
                    TcpConnection.getInstance().startWatcher();
                    // On every CONNECT, the watcher starts and a locked account is taken online.
                    if (userInfo.isLocked()) {
                        goOnline();
                    }
                }
                if (state == TcpConnection.ConnectionState.DOCONNECT && connectState == TcpConnection.ConnectionState.CONNECT) {
                    connectState = TcpConnection.ConnectionState.DOCONNECT;
                }
            }
        });

        // Host resolution runs last; the connection manager starts only after a lookup succeeds.
        resolveHost();
    }

    /**
     * The DNS lookup runs on a new thread because Android forbids network calls on the main
     * thread. On success the numeric address replaces NetConfig.host and message 0 is posted. On
     * failure message 1 is posted after 3000 ms, which starts another lookup thread, so retries
     * continue until a lookup succeeds.
     */
    private void resolveHost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String host = InetAddress.getByName(NetConfig.getConfig().host).getHostAddress();

                    if (host != null) {
                        NetConfig.getConfig().host = host;
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                } catch (UnknownHostException e) {
                    handler.sendEmptyMessageDelayed(1, 3000);
                }
            }
        }).start();
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the application. Message 0 starts ConnectionManager and message 1 retries
     * resolution.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ConnectionManager.getInstance().start();
            } else if (msg.what == 1) {
                resolveHost();
            }
        }
    };

    /**
     * Packets that yield no event are dropped. Others go out under action "com.velvinix.dev.status"
     * with the event extra.
     */
    public void sendPushEvent(MessageParser.Packet packet) {
        PushEvent event = PushEvent.getPushEvent(packet);
        if (event == null) {
            return;
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent();
        intent.setAction("com.velvinix.dev.status");
        intent.putExtra("event", event);
        lbm.sendBroadcast(intent);
    }

    /**
     * Same as sendPushEvent, but it parses with the UDP variant and uses the action
     * com.velvinix.dev.status.udp.
     */
    public void sendPushEventUdp(MessageParser.Packet packet) {
        PushEvent event = PushEvent.getPushEventUdp(packet);
        if (event == null) {
            return;
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent();
        intent.setAction("com.velvinix.dev.status.udp");
        intent.putExtra("event", event);
        lbm.sendBroadcast(intent);
    }

    /**
     * Broadcasts a gateway change with three extras: mac, event holding subcmd, and status holding
     * result.
     */
    public void sendGatewayChange(int subcmd, int result, String mac) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        Intent it = new Intent();
        it.setAction("com.velvinix.gw.change");
        it.putExtra("mac", mac);
        it.putExtra("event", subcmd);
        it.putExtra("status", result);
        lbm.sendBroadcast(it);
    }

    /**
     * Runs its body only while userInfo is null. Missing or empty strings and a non-positive port
     * keep the current NetConfig and server values, while netType is always overwritten with the
     * stored int. For example, a stored port of 0 leaves NetConfig.port unchanged.
     */
    private void loadSettings() {
        if (userInfo != null) {
            return;
        }
        String serverIp = PreferenceUtils.getString(appContext, AppConfig.yunNetServerIpKey);
        int serverPort = PreferenceUtils.getInt(appContext, AppConfig.yunNetServerPortKey);
        String DefaultYunNetServerHost = PreferenceUtils.getString(appContext, AppConfig.yunNetServerHttpHostKey);
        int typeValue = PreferenceUtils.getInt(appContext, AppConfig.netTypeValueKey);
        NetConfig.getConfig().netType = typeValue;
        if (serverIp != null && !serverIp.equals("")) {
            NetConfig.getConfig().host = serverIp;
        }
        if (serverPort > 0) {
            NetConfig.getConfig().port = serverPort;
        }
        if (DefaultYunNetServerHost != null && !DefaultYunNetServerHost.equals("")) {
            AppConfig.getServer().server = DefaultYunNetServerHost;
        }
        String apHost = PreferenceUtils.getString(appContext, AppConfig.apHostKey);
        if (apHost != null && !apHost.equals("")) {
            NetConfig.getConfig().apHost = apHost;
        }
        // The local userInfo declared below is scoped to this branch; the else branch and the two
        // calls after the if use the field.
        String usJson = PreferenceUtils.getString(appContext, AppConfig.configModelCacheKey);
        if (usJson != null) {
            System.out.println(usJson);
            Gson gson = new Gson();
            UserInfo userInfo = null;
            try {
                userInfo = gson.fromJson(usJson, UserInfo.class);
            } catch (Exception e) {
                // An unparsable cached JSON falls back to a fresh UserInfo, just like a
                // missing cache.
                userInfo = null;
            }
            if (userInfo == null) {
                this.userInfo = new UserInfo();
            } else {
                this.userInfo = userInfo;
            }
        } else {
            userInfo = new UserInfo();
        }
        // Both flags are cleared whatever the cache held, so each load starts unlocked and
        // unreachable.
        userInfo.setLocked(false);
        userInfo.setReachable(false);
    }

    /**
     * Writes the field as JSON under the same key that loadSettings reads back.
     */
    public void saveUserInfo() {
        Gson gson = new Gson();
        String userStr = gson.toJson(userInfo);
        System.out.println(userStr);
        PreferenceUtils.putString(appContext, AppConfig.configModelCacheKey, userStr);
    }

    /**
     *  定义网络切换的监听
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * True once a network type has been recorded.
         */
        public boolean isReady() {
            return networkType != null;
        }

        /**
         * Connection type 1 of the test settings sends every gateway request over the LAN.
         */
        public boolean isLocalNetwork() {
            return NetConfig.getConfig().netType == 1;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the type of the active network. A null active network is ignored, and
            // networkType changes only when the type differs from the recorded one, so isReady
            // turns true after the first non-null network.
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return;
            }
            if (networkType == null || (activeNetwork != null && activeNetwork.getType() != networkType)) {
                networkType = activeNetwork.getType();
            } else {
                return;
            }
        }

    }

    /**
     * Outer field read and written by NetworkChangeReceiver; it stays null until the first
     * connectivity broadcast with an active network.
     */
    private Integer networkType = null;
}

/*
 * Process-wide singleton that finds the work server and opens the remote links. start queues what
 * 0 and then what 1 on one Handler. What 0 runs fetchWorkServer, which asks the configured host
 * for a WorkServer reply, stores its address in the shared NetConfig and connects TcpConnection
 * there. What 1 starts the UDP receiver and heartbeat. Failed or early fetches re-queue what 0
 * after a delay, and state follows progress through LoadState.
 */
package com.core.net;

import android.os.Handler;
import android.os.Message;

import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.connection.TcpConnection;
import com.core.net.model.WorkServer;
import com.core.net.udp.UdpService;
import com.velvinix.MyApplication;
import com.velvinix.util.AppUtils;

public class ConnectionManager {

    private LoadState state = LoadState.CHECKING;
    /**
     * Built without a Looper argument, so it binds to the thread that first calls getInstance;
     * every fetch and retry runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    fetchWorkServer();
                    break;
                case 1:
                    connectRemote();
                    break;
            }
        }
    };


    public static final ConnectionManager getInstance() {
        return ConnectionManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ConnectionManager INSTANCE = new ConnectionManager();
    }

    private void fetchWorkServer() {
        // Drops a call made while a request is in flight, so retries never stack two requests.
        if (state == LoadState.LOADING) {
            return;
        }
        // Waits for the network: with no connectivity the fetch is retried after 3000 ms, and
        // while the checker is not ready it is retried after 1000 ms.
        if (!AppUtils.isNetworkConnected()) {
            state = LoadState.CHECKING;
            handler.sendEmptyMessageDelayed(0, 3000);
            return;
        }
        if (!MyApplication.instance.networkChecker.isReady()) {
            state = LoadState.CHECKING;
            handler.sendEmptyMessageDelayed(0, 1000);
            return;
        }
        state = LoadState.LOADING;

        short sequence = FrameCodec.nextSequence();

        // 10 is passed as the timeout; the reply is parsed into a WorkServer holding the
        // address to connect to.
        SocketRequester.getInstance().sendWithKey(NetConfig.getConfig().host, NetConfig.getConfig().port, WorkServer.getWorkServer(sequence), new SocketRequester.ResultCallback<MessageParser.Packet>() {
            @Override
            public void onSuccess(MessageParser.Packet msg) {
                WorkServer ws = (WorkServer) MessageParser.parseMessage(msg);
                if (ws == null) {
                    // A reply without an address counts as an error, so the fetch retries.
                    onError(-1);
                    return;
                }
                NetConfig.getConfig().ip = ws.getIp();
                NetConfig.getConfig().ipPort = ws.getPort();
                TcpConnection.getInstance().connect(NetConfig.getConfig().ip, NetConfig.getConfig().ipPort);
                // Once FINISHED, no further fetch runs unless restart queues one.
                state = LoadState.FINISHED;

            }

            @Override
            public void onError(Integer code) {
                state = LoadState.ERROR;
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }, 10, NetConfig.getConfig().encryptKey);

    }

    private void connectRemote() {
        // Drops any other queued what 1 before starting the UDP receiver and heartbeat.
        handler.removeMessages(1);
        UdpService.getInstance().startReceiver(NetConfig.getConfig().productId);
        UdpService.getInstance().startHeartbeat();
    }

    public LoadState getState() {
        return state;
    }

    private boolean started = false;

    public void start() {
        // The started flag turns later calls into no-ops. Both messages are queued together, so
        // the UDP side starts right after the first fetch is sent, without waiting for its reply.
        if (started) {
            return;
        }
        started = true;
        state = LoadState.CHECKING;
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(1);

    }

    public void restart(){
        // Setting CHECKING first lets the fetch pass the LOADING guard, and removing queued what 0
        // leaves a single pending fetch.
        state = LoadState.CHECKING;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    public enum LoadState {
        /**
         * 正在检测
         */
        CHECKING,
        /**
         * 正在加载
         */
        LOADING,
        /**
         * 连接完成
         */
        FINISHED,
        /**
         * 连接错误
         */
        ERROR;
    }
}

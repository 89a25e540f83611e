/*
 * Sends request frames and reports each outcome to a ResultCallback. Every send method first fails
 * with -405 when there is no network, then builds its own Handler on the calling thread. Transport
 * callbacks post what 0 (parsed result plus raw packet) or what 1 (error code) to it, so
 * ResultCallback runs on that thread. sendAuto picks the path: LAN TCP to the gateway with the
 * gateway's own key when the phone is on the local network or the gateway is UDP-online, and
 * otherwise the shared remote TcpConnection. sendLocal and sendWithSession go over UdpService
 * instead.
 */
package com.core.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.core.net.codec.CallbackTimer;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.connection.TcpConnection;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.udp.UdpService;
import com.velvinix.MyApplication;
import com.velvinix.util.AppUtils;

public class NetSender {

    public enum Transport{
        AUTO,TCP,UDP
    }

    /**
     * Holds the arguments of a sendAuto call so that a failed LAN send can be re-run through what
     * 2 on the same handler.
     */
    private static class PendingSend{
        byte[] data;
        int sequence;
        ResultCallback callback;
        int timeout;
        Gateway gateway;
        Transport transport;
        boolean fallback;
    }

    public static void sendLocal(byte[] data, int sequence, final ResultCallback callback, int timeout, String host) {

        // -405 is delivered directly, before any Handler exists, so it reaches the callback
        // synchronously on the calling thread.
        if (!AppUtils.isNetworkConnected()) {
            callback.onFailure(-405);
            return;
        }

        // Created without a Looper argument, so the calling thread must have one; results come
        // back on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        SendResult sm = (SendResult) msg.obj;
                        callback.onResult(sm.result, sm.response);
                        break;
                    case 1:
                        // A failure posted without a code reaches the callback as -99999.
                        callback.onFailure(msg.obj == null ? -99999 : (Integer) msg.obj);
                        break;
                }
            }


        };

        UdpService.getInstance().broadcastMulti(data, sequence, timeout, new CallbackTimer.RequestCallback() {
            @Override
            public void onTimeout(Integer code) {
                postMessage(handler, 1, code);
            }

            @Override
            public void onResponse(MessageParser.Packet response) {
                // Parsing happens inside the UdpService callback; only the finished SendResult
                // crosses over to the handler.
                Object result = MessageParser.parseMessage(response);
                SendResult sm = new SendResult();
                sm.result = result;
                sm.response = response;
                postMessage(handler, 0, sm);
            }
        }, NetConfig.getConfig().productId, host);

    }

    public static void sendDefault(byte[] data, int sequence, ResultCallback callback, int timeout) {

        // A null gateway makes sendAuto use the cache's current gateway.
        sendToGateway(data, sequence, callback, timeout, null);
    }



    public static void sendToGateway(byte[] data, int sequence, final ResultCallback callback, int timeout, Gateway gt) {
        sendAuto(data,sequence,callback,timeout,gt,Transport.AUTO,true);
    }

    public static void sendAuto(byte[] data, int sequence, final ResultCallback callback, int timeout, Gateway gt,Transport transport,boolean fallback) {

        if (!AppUtils.isNetworkConnected()) {
            callback.onFailure(-405);
            return;
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        SendResult sm = (SendResult) msg.obj;
                        callback.onResult(sm.result, sm.response);
                        break;
                    case 1:

                        callback.onFailure(msg.obj == null ? -99999 : (Integer) msg.obj);
                        break;
                    case 2:
                        PendingSend ps = (PendingSend) msg.obj;
                        // Re-runs the whole send, which creates a new Handler and resolves the
                        // gateway again, so the path is chosen afresh.
                        sendAuto(ps.data, ps.sequence, ps.callback, ps.timeout, ps.gateway,ps.transport,ps.fallback);
                        break;
                }
            }
        };
        Gateway gateway;
        // An explicit gateway wins; otherwise the cache's current gateway is used, and that may be
        // null.
        if (gt == null) {
            gateway = GatewayCache.getInstance().getCurrentGateway();
        } else {
            gateway = gt;
        }

        // The local path is taken on a local network even when there is no gateway. That case, and
        // a gateway without a key, both end with -406.
        if (MyApplication.instance.networkChecker.isLocalNetwork() ||
                (gateway != null && gateway.getUdpOnline() == 1)) {
            final Gateway localGateway = gateway;
            if(gateway == null || gateway.getEncryptKey() == null || gateway.getEncryptKey().isEmpty()){
                postMessage(handler,1,-406);
            }else{
                Log.e("sendTcp本地", localGateway.getDev().getMacAddress() + "+本地IP:" + localGateway.getIp());

                // The LAN request goes to the gateway's IP on Gateway.LAN_TCP_PORT and is
                // encrypted with the gateway's key, not the global one.
                SocketRequester.getInstance().sendWithKey(localGateway.getIp(), Gateway.LAN_TCP_PORT, data, new SocketRequester.ResultCallback<MessageParser.Packet>() {
                    @Override
                    public void onSuccess(MessageParser.Packet msg) {
                        Object result = MessageParser.parseMessage(msg);
                        SendResult sm = new SendResult();
                        sm.result = result;
                        sm.response = msg;
                        postMessage(handler, 0, sm);
                    }

                    @Override
                    public void onError(Integer code) {
                        // Codes above -400 are passed to the callback. Lower codes mark the
                        // gateway offline and announce the change. On the LAN, where a re-run
                        // would take the local path again, the code goes to the callback;
                        // elsewhere the send is re-run via what 2 on the handler thread.
                        if(code>-400){
                            postMessage(handler, 1, code);
                        }else{
                            localGateway.setUdpOnline(0);
                            MyApplication.instance.sendGatewayChange(0,0,localGateway.getMac());
                            if (MyApplication.instance.networkChecker.isLocalNetwork()) {
                                postMessage(handler, 1, code);
                                return;
                            }
                            //重新检测网络
                            PendingSend ps = new PendingSend();
                            ps.data = data;
                            ps.sequence = sequence;
                            ps.callback = callback;
                            // Stores the original gt, not localGateway. When gt was given, its UDP
                            // flag is now 0, so off the LAN the re-run fails the local test and
                            // takes the remote TCP path. When gt was null, the cache is asked
                            // again.
                            ps.gateway = gt;
                            ps.timeout = timeout;
                            ps.fallback = fallback;
                            ps.transport = transport;
                            postMessage(handler,2,ps);
                        }
                    }
                },timeout,localGateway.getEncryptKey());
            }
            return;
        }

        // When the remote TCP link is not connected, nothing is sent and the callback gets -403.
        if (TcpConnection.state != TcpConnection.ConnectionState.CONNECT) {
            postMessage(handler, 1, -403);
            return;
        }

        Log.e("sendTcp远程", gateway == null ? "空" : gateway.getDev().getMacAddress());
        // Remote sends hand sequence and timeout to TcpConnection, and its timeout code arrives
        // here as what 1.
        TcpConnection.getInstance().sendData(data, sequence, timeout, new CallbackTimer.RequestCallback() {
            @Override
            public void onTimeout(Integer code) {
                postMessage(handler, 1, code);
            }

            @Override
            public void onResponse(MessageParser.Packet packet) {
                Object result = MessageParser.parseMessage(packet);
                SendResult sm = new SendResult();
                sm.result = result;
                sm.response = packet;
                postMessage(handler, 0, sm);
            }
        });
    }

    /**
     * Queues result under type on the given Handler, so delivery happens later on that Handler's
     * thread and never inside the transport callback.
     */
    private static void postMessage(Handler handler, int type, Object result) {
        Message message = new Message();
        message.what = type;
        message.obj = result;
        handler.sendMessage(message);
    }

    /**
     * Carries the parsed object and the raw packet together through one Message.
     */
    private static class SendResult {
        /**
         * 解析后的返回结果
         */
        public Object result;
        /**
         * 返回原始数据
         */
        public MessageParser.Packet response;
    }

    /**
     * Sends over UDP through broadcastWithDelay; host, port and repeat pass through
     * unchanged.
     */
    public static void sendWithSession(byte[] data, int sequence, final ResultCallback callback, int timeout, String host, int port, boolean repeat) {

        if (!AppUtils.isNetworkConnected()) {
            callback.onFailure(-405);
            return;
        }

        // Same relay as sendLocal, with no what 2 branch, so a failed UDP send here is never
        // re-routed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        SendResult sm = (SendResult) msg.obj;
                        callback.onResult(sm.result, sm.response);
                        break;
                    case 1:
                        callback.onFailure(msg.obj == null ? -99999 : (Integer) msg.obj);
                        break;
                }

            }
        };

        UdpService.getInstance().broadcastWithDelay(data, sequence, timeout, new CallbackTimer.RequestCallback() {
            @Override
            public void onTimeout(Integer code) {
                postMessage(handler, 1, code);
            }

            @Override
            public void onResponse(MessageParser.Packet response) {
                Object result = MessageParser.parseMessage(response);
                SendResult sm = new SendResult();
                sm.result = result;
                sm.response = response;
                postMessage(handler, 0, sm);
            }
        }, host, port, repeat);

    }
}

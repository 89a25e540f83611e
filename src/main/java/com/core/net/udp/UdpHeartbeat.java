/*
 * Periodically probes gateways from GatewayCache over the local UDP path and updates their
 * udpOnline flag from the answers. A HandlerThread runs a self-rescheduling message 0: the first
 * round runs 2 s after start, then each round schedules the next 5 s after it finishes. Each round
 * only probes gateways that have a MAC and are not marked online, waiting 500 ms before each
 * probe. Replies or failures arrive in callbacks that update the gateway object in place and
 * report state changes through sendGatewayChange.
 */
package com.core.net.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.velvinix.MyApplication;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.util.Iterator;

public class UdpHeartbeat {
    private final HandlerThread thread;
    private Handler handler;

    public UdpHeartbeat() {
        this.thread = new HandlerThread("UDP_HEARTBEAT_SERVICE");
    }

    /**
     * Callable once per instance, since a second call would start the same HandlerThread again and
     * throw; UdpService therefore builds a new UdpHeartbeat each time.
     */
    public void start() {
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                // Without Wi-Fi the round is skipped, but the next one is still scheduled below.
                if (AppUtils.isWifiConnected(MyApplication.appContext) ==false ){

                }else {
                    try {


                        Iterator iterator = GatewayCache.getInstance().getGatewayList().iterator();

                        while (iterator.hasNext()) {
                            Gateway gateway = (Gateway) iterator.next();
                            if (gateway.getMac() == null) {

                            } else if (gateway.getUdpOnline() == 1) {

                            } else {

                                try {
                                    // The sleep blocks this handler thread, so a round with three
                                    // offline gateways takes at least 1.5 s before the 5 s delay
                                    // starts.
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                UdpHeartbeat.this.sendHeartbeat(gateway);
                            }
                        }
                    } catch (Exception e) {

                    }


                }

                // Scheduled outside the try, so an exception during a round does not end the loop.
                message.getTarget().sendEmptyMessageDelayed(0, 5000L);
                return true;
            }
        });
        // Clearing first leaves one pending round, the first due 2000 ms after start.
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 2000L);
    }

    /**
     * Builds a search frame for one gateway with a fresh sequence and sends it through
     * NetSender.sendLocal; both callbacks update this same gateway object.
     */
    private void sendHeartbeat(final Gateway gateway) {
        short sequence = FrameCodec.nextSequence();
        byte[] data = Gateway.searchGWUDP(sequence, gateway);
        Log.e("senTcpUDP搜索包广播地址:", "mac:" + gateway.getMac());
        NetSender.sendLocal(data, sequence, new ResultCallback() {
            public void onResult(Object result, MessageParser.Packet packet) {
                short command = BitUtil.bytesToShort(packet.command);
                // Only a reply whose command reads 1035 and that parses into a Gateway counts. It
                // refreshes ip, name and key and clears the failure count. A change is announced
                // only when the gateway was not already online.
                if (command != 1035) {

                } else {
                    Gateway found = Gateway.getGateway(packet);
                    if (found == null) {

                    } else {

                        Log.e("senTcpUDP搜索包广播地址成功:", "mac:" + found.getMac());
                        gateway.keepLiveErrorNub = 0;

                        gateway.setIp(found.getIp());
                        gateway.setName(found.getName());
                        gateway.setEncryptKey(found.getEncryptKey());
                        if (gateway.getUdpOnline() != 1) {


                            gateway.setUdpOnline(1);
                            MyApplication.instance.sendGatewayChange(0, 1, gateway.getMac());
                        } else {
                            gateway.setUdpOnline(1);
                        }

                    }
                }
            }

            public void onFailure(Integer code) {
                Log.e("senTcpUDP搜索包广播地址失败:", "mac:" + gateway.getMac());
                // Two failures without a success in between mark it offline. The first sets the
                // count to 1; the second makes it 2, which sets udpOnline to 0, notifies if it was
                // not already 0, and resets the count to 0.
                ++gateway.keepLiveErrorNub;
                if (gateway.keepLiveErrorNub >= 2) {
                    if (gateway.getUdpOnline() != 0) {
                        gateway.setUdpOnline(0);
                        MyApplication.instance.sendGatewayChange(0, 0, gateway.getMac());
                    } else {
                        gateway.setUdpOnline(0);
                    }

                    gateway.keepLiveErrorNub = 0;
                }

            }
        }, 3, null);
    }

    /**
     * Quits the looper, dropping any pending round; the thread cannot be started again afterwards.
     */
    public void stop() {
        this.thread.quit();
        this.handler = null;
    }
}

package com.core.net.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.core.net.codec.CallbackTimer;
import com.core.net.codec.MessageParser;
import com.velvinix.MyApplication;
import com.velvinix.util.BitUtil;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UdpService {
    private List<com.core.net.udp.UdpService.PacketListener> listeners;
    private final HandlerThread thread;
    private Handler mainHandler;
    private Handler handler;
    private com.core.net.udp.UdpReceiver udpReceiver;
    private com.core.net.udp.UdpHeartbeat udpHeartbeat;
    private CallbackTimer requestTracker;
    private UdpBroadcaster broadcaster;

    public UdpService() {
        this.listeners = new ArrayList();
        this.thread = new HandlerThread("UDP_SERVICE");
        this.requestTracker = new CallbackTimer();
        this.broadcaster = new UdpBroadcaster();
        this.init();
    }

    public static final com.core.net.udp.UdpService getInstance() {
        return com.core.net.udp.UdpService.SingletonHolder.INSTANCE;
    }



    private void init() {
        this.thread.start();
        this.mainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                // A copy, since a listener may remove itself while handling the packet.
                Iterator iterator = new ArrayList(com.core.net.udp.UdpService.this.listeners).iterator();

                while (iterator.hasNext()) {
                    com.core.net.udp.UdpService.PacketListener listener = (com.core.net.udp.UdpService.PacketListener) iterator.next();
                    listener.onPacket((MessageParser.Packet) message.obj);
                }

            }
        };
        this.handler = new Handler(this.thread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                if (message.what == 20) {
                    MessageParser.Packet packet = (MessageParser.Packet) message.obj;
                    Message forward = new Message();
                    forward.what = 0;
                    forward.obj = packet;
                    com.core.net.udp.UdpService.this.mainHandler.sendMessage(forward);
                    short command = BitUtil.bytesToShort(packet.command);
                    if (command == 1293) {
                        MyApplication.instance.sendPushEventUdp(packet);
                        return true;
                    } else {
                        short sequence = BitUtil.bytesToShort(packet.sequence);
                        Log.e("收到 udpnum ==  ", sequence + "");
                        CallbackTimer.PendingRequest pending = com.core.net.udp.UdpService.this.requestTracker.find(sequence);
                        if (pending == null) {

                        } else {
                            pending.setHandled(true);
                            if (packet.result == 0) {
                                pending.getCallback().onResponse(packet);
                            } else if (packet.result == 2) {
                                pending.getCallback().onTimeout(-2);
                            } else if (packet.result == 51) {
                                pending.getCallback().onTimeout(-51);
                            } else {
                                pending.getCallback().onTimeout(-1);
                            }

                            com.core.net.udp.UdpService.this.requestTracker.remove(sequence);
                        }
                    }
                }

                return false;
            }
        });
    }

    public List<com.core.net.udp.UdpService.PacketListener> getListeners() {
        return this.listeners;
    }



    public void startHeartbeat() {
        if (this.udpHeartbeat != null) {
            this.udpHeartbeat.stop();
            this.udpHeartbeat = null;
        }

        this.udpHeartbeat = new UdpHeartbeat();
        this.udpHeartbeat.start();
    }

    public void broadcastMulti(final byte[] data, final int sequence, final int timeout, final CallbackTimer.RequestCallback callback, final int port, final String host) {
        (new Thread(new Runnable() {
            public void run() {
                // Registered before the first send, so a quick reply finds its request.
                if (callback != null) {
                    com.core.net.udp.UdpService.this.requestTracker.register(sequence, timeout, callback);
                }

                com.core.net.udp.UdpService.this.broadcaster.sendTo(data, host, port);

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                com.core.net.udp.UdpService.this.broadcaster.sendTo(data, host, port);

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                com.core.net.udp.UdpService.this.broadcaster.sendTo(data, host, port);

            }
        })).start();
    }

    public void broadcastWithDelay(final byte[] data, final int sequence, final int timeout, final CallbackTimer.RequestCallback callback, final String host, final int port, final boolean repeat) {
        (new Thread(new Runnable() {
            public void run() {
                // Registered before the first send, so a quick reply finds its request.
                if (callback != null) {
                    com.core.net.udp.UdpService.this.requestTracker.register(sequence, timeout, callback);
                }

                if (repeat) {
                    com.core.net.udp.UdpService.this.broadcaster.unicast(data, host, port);

                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    com.core.net.udp.UdpService.this.broadcaster.unicast(data, host, port);
                } else {
                    com.core.net.udp.UdpService.this.broadcaster.unicast(data, host, port);
                }

            }
        })).start();
    }

    public void startReceiver(int port) {
        if (this.udpReceiver != null) {
            this.udpReceiver.interrupt();
            this.udpReceiver = null;
        }

        try {
            this.udpReceiver = new UdpReceiver(port, this.handler);
            this.udpReceiver.start();
        } catch (SocketException e) {
            e.printStackTrace();
        }

    }

    public interface PacketListener {
        void onPacket(MessageParser.Packet packet);
    }

    private static class SingletonHolder {
        private static final com.core.net.udp.UdpService INSTANCE = new com.core.net.udp.UdpService();
    }
}

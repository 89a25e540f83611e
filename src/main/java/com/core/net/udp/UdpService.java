/*
 * Sends requests through UdpBroadcaster, receives replies via UdpReceiver and matches them to
 * callbacks with a CallbackTimer keyed by sequence. UdpReceiver posts message 20 to a background
 * HandlerThread. There every packet is first forwarded to mainHandler, which gives it to all
 * PacketListeners on the main thread. The packet is then either pushed to the application (command
 * 1293) or resolved against pending requests. Senders run on a new thread per call and register
 * their callback before sending.
 */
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
    private List<UdpService.PacketListener> listeners;
    private final HandlerThread thread;
    private Handler mainHandler;
    private Handler handler;
    private UdpReceiver udpReceiver;
    private UdpHeartbeat udpHeartbeat;
    private CallbackTimer requestTracker;
    private UdpBroadcaster broadcaster;

    public UdpService() {
        this.listeners = new ArrayList();
        this.thread = new HandlerThread("UDP_SERVICE");
        this.requestTracker = new CallbackTimer();
        this.broadcaster = new UdpBroadcaster();
        this.init();
    }

    public static final UdpService getInstance() {
        return UdpService.SingletonHolder.INSTANCE;
    }



    /**
     * Runs once, from the constructor, because it starts thread.
     */
    private void init() {
        this.thread.start();
        // Bound to the main looper, so listeners run on the main thread whatever thread the packet
        // came from.
        this.mainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                // A copy, since a listener may remove itself while handling the packet.
                Iterator iterator = new ArrayList(UdpService.this.listeners).iterator();

                while (iterator.hasNext()) {
                    UdpService.PacketListener listener = (UdpService.PacketListener) iterator.next();
                    listener.onPacket((MessageParser.Packet) message.obj);
                }

            }
        };
        this.handler = new Handler(this.thread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                // Listeners get every packet, including pushes and unmatched replies, before any
                // matching happens.
                if (message.what == 20) {
                    MessageParser.Packet packet = (MessageParser.Packet) message.obj;
                    Message forward = new Message();
                    forward.what = 0;
                    forward.obj = packet;
                    UdpService.this.mainHandler.sendMessage(forward);
                    short command = BitUtil.bytesToShort(packet.command);
                    // Command 1293 goes only to the application and is never matched against a
                    // request.
                    if (command == 1293) {
                        MyApplication.instance.sendPushEventUdp(packet);
                        return true;
                    } else {
                        short sequence = BitUtil.bytesToShort(packet.sequence);
                        Log.e("收到 udpnum ==  ", sequence + "");
                        CallbackTimer.PendingRequest pending = UdpService.this.requestTracker.find(sequence);
                        if (pending == null) {

                        } else {
                            pending.setHandled(true);
                            // Same mapping as the TCP path: 0 gives onResponse, 2 gives -2, 51
                            // gives -51, anything else -1; removing the entry afterwards means
                            // repeated replies find nothing.
                            if (packet.result == 0) {
                                pending.getCallback().onResponse(packet);
                            } else if (packet.result == 2) {
                                pending.getCallback().onTimeout(-2);
                            } else if (packet.result == 51) {
                                pending.getCallback().onTimeout(-51);
                            } else {
                                pending.getCallback().onTimeout(-1);
                            }

                            UdpService.this.requestTracker.remove(sequence);
                        }
                    }
                }

                // Returning false lets Handler.handleMessage run too, which this Handler does not
                // override.
                return false;
            }
        });
    }

    /**
     * Returns the live list, so adding or removing through it changes delivery directly.
     */
    public List<UdpService.PacketListener> getListeners() {
        return this.listeners;
    }



    /**
     * A fresh UdpHeartbeat each time, since a stopped one cannot be started again.
     */
    public void startHeartbeat() {
        if (this.udpHeartbeat != null) {
            this.udpHeartbeat.stop();
            this.udpHeartbeat = null;
        }

        this.udpHeartbeat = new UdpHeartbeat();
        this.udpHeartbeat.start();
    }

    /**
     * Sends the same datagram three times 300 ms apart, at about 0, 300 and 600 ms, to host or to
     * the broadcast address when host is null. All copies share one sequence, so the first reply
     * completes the callback and later replies are ignored once the entry is removed.
     */
    public void broadcastMulti(final byte[] data, final int sequence, final int timeout, final CallbackTimer.RequestCallback callback, final int port, final String host) {
        (new Thread(new Runnable() {
            public void run() {
                // Registered before the first send, so a quick reply finds its request.
                if (callback != null) {
                    UdpService.this.requestTracker.register(sequence, timeout, callback);
                }

                UdpService.this.broadcaster.sendTo(data, host, port);

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                UdpService.this.broadcaster.sendTo(data, host, port);

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                UdpService.this.broadcaster.sendTo(data, host, port);

            }
        })).start();
    }

    /**
     * Despite its name, always unicasts to host: once, or twice 400 ms apart when repeat is true.
     */
    public void broadcastWithDelay(final byte[] data, final int sequence, final int timeout, final CallbackTimer.RequestCallback callback, final String host, final int port, final boolean repeat) {
        (new Thread(new Runnable() {
            public void run() {
                // Registered before the first send, so a quick reply finds its request.
                if (callback != null) {
                    UdpService.this.requestTracker.register(sequence, timeout, callback);
                }

                if (repeat) {
                    UdpService.this.broadcaster.unicast(data, host, port);

                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    UdpService.this.broadcaster.unicast(data, host, port);
                } else {
                    UdpService.this.broadcaster.unicast(data, host, port);
                }

            }
        })).start();
    }

    /**
     * The old receiver is closed first so its port is released before binding again. If binding
     * fails, the error is printed and udpReceiver stays null, so nothing is received.
     */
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

    /**
     * Called on the main thread for every UDP packet received.
     */
    public interface PacketListener {
        void onPacket(MessageParser.Packet packet);
    }

    private static class SingletonHolder {
        private static final UdpService INSTANCE = new UdpService();
    }
}
